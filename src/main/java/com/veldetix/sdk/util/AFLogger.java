package com.veldetix.sdk.util;

import android.util.Log;

/**
 * SDK log output through android.util.Log, all under the tag "VeldeTix".
 */
public class AFLogger {

    private static final String TAG = "VeldeTix";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    /**
     * Prefixes the message with the simple class name of the object that logs it.
     */
    public static void d(Object tag, String message) {
        // tag must not be null. An anonymous class has an empty simple name, so its prefix is "[]
        // ".
        Log.d(TAG, "[" + tag.getClass().getSimpleName() + "] " + message);
    }

    /**
     * Error output; callers use it only in test mode.
     */
    public static void e_ex(String message) {
        Log.e(TAG, message);
    }

    /**
     * Info output; callers use it only in test mode.
     */
    public static void i_ex(String message) {
        Log.i(TAG, message);
    }
}
