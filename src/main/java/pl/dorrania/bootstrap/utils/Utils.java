/*
 * General helpers: creating an empty file along with its folders, checking that text parses as a
 * JSON object, and sleeping without throwing on interrupt.
 */
package pl.dorrania.bootstrap.utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Creates the file and its missing parent folders when it does not exist.
     */
    public static void createRawFile(File file) throws IOException {
        if (file.exists()) return;
        File parent = file.getParentFile();
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create directory " + parent);
        }
        // createNewFile returns false if the file appeared in the meantime, so only a file that
        // still does not exist counts as a failure.
        if (!file.createNewFile() && !file.exists()) {
            throw new IOException("Unable to create file " + file);
        }
    }

    public static boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public static void sleep(long duration, TimeUnit unit) {
        try {
            unit.sleep(duration);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption; the sleep
            // just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
