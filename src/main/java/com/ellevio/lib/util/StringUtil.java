/*
 * Small string helpers: an emptiness test, a default for null, right padding, and comma-joined
 * text of int and boolean arrays.
 */
package com.ellevio.lib.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String toString(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Appends the pad character until the string is totalWidth long; a longer one is returned as
     * it is.
     */
    public static String padRight(String value, int totalWidth, char pad) {
        // A null value throws NullPointerException here; padRight("AB", 4, '0') gives "AB00".
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < totalWidth) {
            sb.append(pad);
        }
        return sb.toString();
    }

    public static String getIntArray(int[] values) {
        // A null array yields the text "null" and an empty one yields "".
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int value : values) {
            // The separator is added only once the builder holds text, so {1, 2} becomes "1, 2"
            // with nothing before the first value.
            sb.append(sb.length() > 0 ? ", " : "").append(value);
        }
        return sb.toString();
    }

    public static String getBoolArray(boolean[] values) {
        if (values == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (boolean value : values) {
            sb.append(sb.length() > 0 ? ", " : "").append(value);
        }
        return sb.toString();
    }
}
