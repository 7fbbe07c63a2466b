/*
 * Computes a file's digest by streaming it through a MessageDigest and writing each digest byte as
 * two lower-case hex digits. TypeEnum carries the algorithm name handed to
 * MessageDigest.getInstance.
 */
package ai.nreal.firmwareDownloadManagerlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * A file's digest as lower-case hex, to compare with the checksum the server gives.
 */
public class FileValidateUtil {

    public enum TypeEnum {
        MD5("MD5");

        private final String algorithm;

        TypeEnum(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    /**
     * null when the file cannot be read.
     */
    public static String getFileSignature(File file, TypeEnum type) {
        // A missing path or a directory returns null before any stream is opened.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(type.algorithm);
            in = new FileInputStream(file);
            byte[] buffer = new byte[8 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xFF maps a negative byte into 0..255, so byte -1 prints as ff and
                // never gets a sign-extended form.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.e("getFileSignature error: " + e.getMessage());
            return null;
        } finally {
            FileHelper.close(in);
        }
    }
}
