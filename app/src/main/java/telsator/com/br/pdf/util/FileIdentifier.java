/*
 * Turns a string, such as a path, into a hex MD5 digest to use as an identifier.
 */
package telsator.com.br.pdf.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileIdentifier {

    public static String generate(String src) {
        String fileId;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(src.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the value positive, and toString drops leading zeros, so the id may
            // be shorter than 32 characters.
            fileId = new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException ex) {
            // If MD5 is unavailable, the fallback removes spaces and turns slashes into dashes.
            fileId = src.replace(" ", "").replace("/", "-");
        }
        return fileId;
    }

}
