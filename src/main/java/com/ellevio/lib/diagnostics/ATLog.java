package com.ellevio.lib.diagnostics;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

/**
 * Formatted logging over android.util.Log. Callers decide what to log; a line that does not
 * format is written as its text and arguments, so logging never throws into the caller.
 */
public class ATLog {

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    /**
     * tr goes to Log.e, so its stack trace is logged after the message.
     */
    public static void e(String tag, Throwable tr, String format, Object... args) {
        Log.e(tag, format(format, args), tr);
    }

    /**
     * The simple name of the method that calls this one.
     */
    public static String getMethodName() {
        // Index 0 is getMethodName itself and index 1 is its caller. From onReaderStateChanged
        // this gives "onReaderStateChanged".
        return new Throwable().getStackTrace()[1].getMethodName();
    }

    private static String format(String format, Object... args) {
        // Without args the text is not parsed, so "100%" is logged as it stands.
        if (args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // On a bad format, e.g. "%d" with a String, the text is logged followed by "[args]".
            return format + " " + Arrays.deepToString(args);
        }
    }
}
