// Plain stand-in for the native Pdfium renderer: page sizes are read for real with
// pdfbox, but rendering only fills the area white.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        try (PDDocument document = PDDocument.load(new FileInputStream(fd.getFileDescriptor()))) {
            int count = document.getNumberOfPages();
            float[] widths = new float[count];
            float[] heights = new float[count];
            for (int i = 0; i < count; i++) {
                PDRectangle box = document.getPage(i).getMediaBox();
                widths[i] = box.getWidth();
                heights[i] = box.getHeight();
            }
            return new PdfDocument(fd, widths, heights);
        }
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.pageWidths.length) {
            throw new IndexOutOfBoundsException("No page " + pageIndex);
        }
        // Returns the index, unlike Pdfium, which returns a native page pointer.
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return (int) doc.pageWidths[index];
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return (int) doc.pageHeights[index];
    }

    /**
     * Only fills the clipped area white, unlike Pdfium, which draws the page content.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        int left = Math.max(0, startX);
        int top = Math.max(0, startY);
        int right = Math.min(bitmap.getWidth(), startX + drawSizeX);
        int bottom = Math.min(bitmap.getHeight(), startY + drawSizeY);
        if (right <= left || bottom <= top) {
            return;
        }
        int[] row = new int[right - left];
        Arrays.fill(row, Color.WHITE);
        for (int y = top; y < bottom; y++) {
            bitmap.setPixels(row, 0, row.length, left, y, row.length, 1);
        }
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.fileDescriptor.close();
        } catch (IOException ignored) {
            // Nothing more to release.
        }
    }
}
