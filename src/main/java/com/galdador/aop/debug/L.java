/*
 * Static wrappers over android.util.Log that pass each message through String.valueOf, so a null
 * message is logged as the text "null". The one-argument d and i overloads log under DEFAULT_TAG,
 * and t formats its message before logging at debug level.
 */
package com.galdador.aop.debug;

import android.util.Log;

/**
 * Logging helper over android.util.Log.
 */
public class L {
    private static final String DEFAULT_TAG = "AOP";

    private L() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Traces a formatted message (String.format arguments). */
    public static void t(String tag, String format, Object... args) {
        String msg = format;
        // Formatting is tried only when arguments are given, so a message such as "100%" with no
        // arguments is logged as written instead of being parsed as a pattern.
        if (format != null && args != null && args.length > 0) {
            try {
                msg = String.format(format, args);
            } catch (RuntimeException e) {
                msg = format;
            }
        }
        Log.d(tag, String.valueOf(msg));
    }
}
