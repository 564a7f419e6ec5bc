package com.drateza.comic.log;

import android.util.Log;

/**
 * Log wrapper taking String.format style messages, e.g. Logger.d(tag, "result = %s", x). Without
 * arguments the message is logged as it is.
 */
public class Logger {

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void v(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return format;
        }
        return String.format(format, args);
    }
}
