package com.solrerex.books.utils;

import android.util.Log;

/**
 * Log wrappers used across the app, all under one tag.
 */
public class DEBUG {
    /**
     * String.valueOf turns a null message into the text "null" before it reaches Log.
     */
    private static final String TAG = "Books";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(Object msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
