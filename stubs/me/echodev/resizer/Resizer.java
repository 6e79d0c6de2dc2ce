// Replacement for the Resizer image library, written for this app: decodes an image file
// and scales it so its longer side has the target length.
package me.echodev.resizer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Resizer {

    private int targetLength;
    private File sourceImage;

    /**
     * The context is ignored and no defaults are set, unlike Resizer, whose target length defaults
     * to 1080; here it stays 0 until set.
     */
    public Resizer(Context context) {
    }

    public Resizer setTargetLength(int targetLength) {
        this.targetLength = targetLength;
        return this;
    }

    public Resizer setSourceImage(File sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    public Bitmap getResizedBitmap() {
        Bitmap source = BitmapFactory.decodeFile(sourceImage.getPath());
        if (source == null) {
            throw new IllegalArgumentException("Cannot decode image " + sourceImage);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int newWidth;
        int newHeight;
        if (width >= height) {
            newWidth = targetLength;
            newHeight = Math.max(1, Math.round((float) height * targetLength / width));
        } else {
            newHeight = targetLength;
            newWidth = Math.max(1, Math.round((float) width * targetLength / height));
        }
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }
}
