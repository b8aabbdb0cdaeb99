/*
 * Copies one stream into another in 8 KiB chunks until end of input; neither stream is flushed or
 * closed, which stays the caller's job.
 */
package pl.dorrania.bootstrap.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
