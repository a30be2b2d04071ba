/*
 * Static wrappers over android.util.Log for error and debug lines; String.valueOf turns a null
 * message into the text "null" before it reaches Log.
 */
package com.velrotor.reader.base.utils;

import android.util.Log;

public final class L {

    private L() {
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
