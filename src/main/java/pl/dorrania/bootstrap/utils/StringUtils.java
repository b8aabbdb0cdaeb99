/*
 * Small text helpers: UTF-8 conversion in both directions, an array reverse, a stack trace as text
 * and a non-overlapping substring count.
 */
package pl.dorrania.bootstrap.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public class StringUtils {

    public static byte[] getBytes(String text) {
        // The charset is fixed to UTF-8, so the result does not depend on the platform's default
        // charset.
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String getString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A reversed copy; the array given is left unchanged.
     */
    public static byte[] reverseBytes(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    public static String getStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        // Captures the trace, causes included, exactly as printStackTrace would print it.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static int countMatches(String text, String sub) {
        // Null input or an empty needle counts as zero matches.
        if (text == null || sub == null || sub.isEmpty()) return 0;
        int count = 0;
        // The search resumes after the end of each match, so matches never overlap: "aaaa"
        // searched for "aa" gives 2, not 3.
        for (int i = text.indexOf(sub); i != -1; i = text.indexOf(sub, i + sub.length())) {
            count++;
        }
        return count;
    }
}
