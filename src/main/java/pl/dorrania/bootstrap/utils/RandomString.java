/*
 * Builds random strings of a requested length from the 26 upper-case letters, 26 lower-case
 * letters and 10 digits.
 */
package pl.dorrania.bootstrap.utils;

import java.util.Random;

public class RandomString {
    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    public static String getAlphaNumericString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is one of 62, picked with equal odds from one shared
            // java.util.Random; length 0 gives an empty string, and a negative length throws in
            // the StringBuilder constructor.
            builder.append(ALPHA_NUMERIC.charAt(RANDOM.nextInt(ALPHA_NUMERIC.length())));
        }
        return builder.toString();
    }
}
