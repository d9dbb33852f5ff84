/*
 * Sends debug messages to android.util.Log.d under the fixed tag Const.TAG.
 */
package com.aldatix.minnanofudeoh.utils;

import android.util.Log;

/**
 * ロガー
 */
public class Logger {
    /**
     * デバッグログ
     */
    public static void d(String message) {
        Log.d(Const.TAG, message);
    }
}
