/*
 * Stand-in for the maker's common library (com.jaldatec.common.sdk), which no registry serves:
 * only the members that the SDK calls.
 */
package com.jaldatec.common.sdk.util;

import android.util.Log;

/**
 * Logging to android.util.Log under one tag; a message with arguments is formatted with
 * String.format.
 */
public final class Ln {

    static final String TAG = "AdSdk";

    private Ln() {
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }

    public static void d(Throwable t) {
        Log.d(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(Throwable t) {
        Log.w(TAG, t);
    }

    public static void w(Throwable t, String message) {
        Log.w(TAG, message, t);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void e(Throwable t, String message) {
        Log.e(TAG, message, t);
    }
}
