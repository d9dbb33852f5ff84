/*
 * Reports whether a package is installed by asking PackageManager for its ApplicationInfo and
 * treating NameNotFoundException as "not installed".
 */
package com.aldatix.minnanofudeoh.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 外部アプリのパッケージが存在するか否かを判定するためのヘルパー
 */
public class AppPackageUtil {

    /**
     * 指定したパッケージ名が存在するか否かを判定
     * @param context コンテキスト
     * @param targetPackage 指定パッケージ名
     * @return パッケージの存在有無
     */
    public static boolean isPackageExists(Context context, String targetPackage) {
        PackageManager pm = context.getPackageManager();
        try {
            // From API 33 (TIRAMISU) the flags go through the ApplicationInfoFlags overload, and
            // older releases take the int overload. Only whether the lookup throws matters, and
            // the returned info is discarded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(targetPackage, PackageManager.ApplicationInfoFlags.of(0));
            } else {
                pm.getApplicationInfo(targetPackage, PackageManager.GET_META_DATA);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
