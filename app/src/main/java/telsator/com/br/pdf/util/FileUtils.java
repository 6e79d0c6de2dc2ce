/*
 * Copies a local file, named by a uri's path, to a destination file in 1 KB chunks.
 */
package telsator.com.br.pdf.util;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Copies the file at the uri's path over dest; a read or write failure is thrown to the caller.
     */
    public static void savefile(Uri sourceuri, File dest) throws IOException {
        // Only the path part of the uri is used, so it must name a file on the local filesystem.
        String sourceFileUri = sourceuri.getPath();

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFileUri));
            // Passing false truncates and overwrites dest instead of appending to it.
            bos = new BufferedOutputStream(new FileOutputStream(dest, false));
            byte[] buf = new byte[1024];
            int read = bis.read(buf);
            // read returns -1 at the end of the stream, and only the bytes read in each pass are
            // written.
            while (read != -1) {
                bos.write(buf, 0, read);
                read = bis.read(buf);
            }
            bos.flush();
        }
        finally {
            // Errors on close are printed and not thrown, so the copy's outcome depends only on
            // the try block.
            try {
                if (bis != null)bis.close();
                if (bos != null)bos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

}
