/*
 * Forwards verbose, info and error messages to android.util.Log under one fixed tag.
 */
package com.zenvora.market2.util;

import android.util.Log;

/**
 * 日志工具，统一使用一个TAG
 */
public class L {

    private static final String TAG = "market2";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
