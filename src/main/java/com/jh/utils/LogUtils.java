/*
 * Writes debug log lines under one shared tag.
 */
package com.jh.utils;

import android.util.Log;

public class LogUtils {

    public static final String TAG = "AdsLog";

    public static void LogDByDebug(String msg) {
        Log.d(TAG, msg);
    }
}
