/*
 * Hashes strings with SHA-256; NoSuchAlgorithmException becomes IllegalStateException.
 */
package ai.nreal.nebula.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Utils {

    /**
     * SHA-256 of the string's UTF-8 bytes, as 64 lower-case hex digits.
     */
    public static String getSha256Str(String str) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x prints a negative byte as its unsigned value, so -1 gives "ff" and 10 gives
                // "0a"; 32 bytes give 64 digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
