/*
 * Passes debug, info and error lines unchanged to android.util.Log, under the caller's tag.
 */
package com.jt.iwala.util.sxbutils;

import android.util.Log;

/**
 * Log lines of the live/IM login code (debug, info, error).
 */
public class SxbLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
