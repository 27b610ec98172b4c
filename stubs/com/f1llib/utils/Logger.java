// Stands in for the f1llib library (com.f1llib), which can't be had: log lines to logcat.
package com.f1llib.utils;

import android.util.Log;

public class Logger {

    /** The URL of the last uploaded picture; the app's upload code sets it before running its callback. */
    public static String url;

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
