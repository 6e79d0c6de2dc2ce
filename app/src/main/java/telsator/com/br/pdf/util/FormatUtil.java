/*
 * Formats a byte count as text using binary units.
 */
package telsator.com.br.pdf.util;

public class FormatUtil {

    public static String formatSize(long size) {
        if (size < 1024) return size + " B";
        // power of 1024 that picks the unit prefix
        int exp = (int) (Math.log(size) / Math.log(1024));
        // For example, 1536 gives exp 1, the prefix "Ki", and the text "1.5 KiB".
        String prefix = "KMGTPE".charAt(exp - 1) + "i";
        return String.format("%.1f %sB", size / Math.pow(1024, exp), prefix);
    }

}
