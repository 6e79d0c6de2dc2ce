// Plain stand-in for the native Pdfium document handle: holds the page sizes read
// with pdfbox and the open file descriptor.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

public class PdfDocument {

    final ParcelFileDescriptor fileDescriptor;
    final float[] pageWidths;
    final float[] pageHeights;

    PdfDocument(ParcelFileDescriptor fileDescriptor, float[] pageWidths, float[] pageHeights) {
        this.fileDescriptor = fileDescriptor;
        this.pageWidths = pageWidths;
        this.pageHeights = pageHeights;
    }
}
