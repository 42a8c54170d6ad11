/*
 * Small string helpers for null-or-empty checks and null-to-empty conversion.
 */
package com.obnoto.restapiagent.utils;

public class StringUtils {

    public static final String COMMA = ",";

    /**
     * Null and empty input both throw a NullPointerException with no message; any other value is
     * returned in its String form.
     */
    public static String requireNonNullNeitherEmpty(CharSequence value) throws NullPointerException {
        if (isNullOrEmpty(value)) {
            throw new NullPointerException();
        }
        return String.valueOf(value);
    }

    public static boolean isNullOrEmpty(CharSequence key) {
        return (key == null) || key.isEmpty();
    }

    public static String emptyIfNull(String s) {
        return (s != null) ? s : "";
    }
}
