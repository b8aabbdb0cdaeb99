/*
 * Computes a file's SHA-1 as lowercase hex by streaming the file through a digest, and compares a
 * file against an expected hash without throwing.
 */
package pl.dorrania.bootstrap.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Checksum {

    public static String sha1(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is reached only on a broken runtime.
            throw new IllegalStateException(e);
        }
        try (InputStream input = Files.newInputStream(file)) {
            // Read in 8 KiB chunks, so a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two lowercase digits per byte, a byte of -1 giving ff, so the result is always 40
            // characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * False when the file is missing or unreadable; the hash is compared ignoring case.
     */
    public static boolean equals(Path file, String sha1) {
        if (!Files.isRegularFile(file)) return false;
        try {
            // A null sha1 makes equalsIgnoreCase return false rather than throw.
            return sha1(file).equalsIgnoreCase(sha1);
        } catch (IOException e) {
            return false;
        }
    }
}
