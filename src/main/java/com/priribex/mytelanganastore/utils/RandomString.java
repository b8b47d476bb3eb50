/*
 * Builds a random string of a requested length from lowercase letters and digits, drawing each
 * character with SecureRandom.
 */
package com.priribex.mytelanganastore.utils;

import java.security.SecureRandom;
import java.util.Random;

public class RandomString {
    private static final String UPPER_CASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER_CASE = UPPER_CASE.toLowerCase();
    private static final String DIGITS = "0123456789";
    /**
     * Holds 36 characters, 26 lowercase letters then 10 digits, with no uppercase letters.
     */
    private static final String ALPHA_NUMERIC = LOWER_CASE + DIGITS;

    public static String getTransactionString(int capacity) {
        StringBuilder builder = new StringBuilder();
        Random random = new SecureRandom();
        while (builder.length() < capacity) {
            // nextFloat is below 1, so the index always falls between 0 and 35. A capacity of 0 or
            // less skips the loop and returns an empty string.
            int index = (int) (random.nextFloat() * ALPHA_NUMERIC.length());
            builder.append(ALPHA_NUMERIC.charAt(index));
        }
        return builder.toString();
    }
}
