/*
 * Keeps the application instance in a static field for getInstance and, on Android 8.0 and later,
 * registers two notification channels at startup: one for app notifications with high importance
 * and one for the service with no importance. Both channel ids and names come from string
 * resources.
 */
package com.aldatix.minnanofudeoh;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class MainApplication extends Application {
    private static final String TAG = MainApplication.class.getName();

    /**
     * Set in onCreate, so getInstance returns null if called before the application has been
     * created.
     */
    private static MainApplication sInstance;

    public static MainApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Android 8.0から、ChannelId に対応。アプリ名などを登録する。
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            // Id、アプリ名、重要度を設定する。
            // 重要度はヘッドアップ通知ができるHIGH。
            String idForApp = getString(R.string.text_notification_channel_id);
            String appName = getString(R.string.text_notification_channel);
            NotificationChannel channelForApp = new NotificationChannel(idForApp, appName, NotificationManager.IMPORTANCE_HIGH);

            // サービス用のチャンネル。重要度はNONE。
            String idForService = getString(R.string.text_notification_channel_id_service);
            String serviceName = getString(R.string.text_notification_channel_service);
            // With IMPORTANCE_NONE, notifications posted to this channel are not shown.
            NotificationChannel channelForService = new NotificationChannel(idForService, serviceName, NotificationManager.IMPORTANCE_NONE);

            // NotificationManager インスタンスを取得して、登録する。
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not reset the importance the user
            // chose, so running this at every start keeps user changes.
            notificationManager.createNotificationChannel(channelForApp);
            notificationManager.createNotificationChannel(channelForService);
        }
    }
}
