package com.aldatix.minnanofudeoh.utils;

/**
 * ロガー
 */
public class Logger {
    /**
     * デバッグログ
     */
    public static void d(String message) {
    }
}
