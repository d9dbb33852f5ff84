/*
 * Queues registration and unregistration work for the push service base class and logs each
 * outcome it reports. The two static helpers build intents that differ only in their extras: a
 * terminal-id extra for registration, a do-unregister flag for removal. Each callback override
 * only writes a log line; none retries or stores a result.
 */
package com.aldatix.minnanofudeoh;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pushmaker.applibs.AbstractPushMakerRegistrationService;
import com.aldatix.minnanofudeoh.utils.Logger;

/**
 * PushMakerへの端末登録・登録解除を行うサービス。
 */
public class MyRegistrationIntentService extends AbstractPushMakerRegistrationService {
    public static void startIntentService(Context context) {
        Intent i = new Intent(context, MyRegistrationIntentService.class);
        i.putExtra("extraTerminalId", "TERMINAL_ID");

        // Both helpers use job id 1001, so registration and unregistration work share one id for
        // this service class.
        enqueueWork(context, MyRegistrationIntentService.class, 1001, i);
    }

    public static void startUnregisterIntentService(Context context) {
        Intent i = new Intent(context, MyRegistrationIntentService.class);
        // Only this intent carries extraDoUnregister set to true. The registration intent carries
        // the terminal-id extra instead.
        i.putExtra("extraDoUnregister", true);
        // JobIntentService takes one job id per service class.
        enqueueWork(context, MyRegistrationIntentService.class, 1001, i);
    }

    @Override
    public void pushMakerRegisterFinished() {
        Logger.d("pushMakerRegisterFinished");
    }

    @Override
    public void pushMakerRegisterSkipped() {
        Logger.d("pushMakerRegisterSkipped");
    }

    @Override
    public void pushMakerRegisterFailed(Exception e) {
        // Logs the exception text only; the failure is not retried here.
        Logger.d("pushMakerRegisterFailed: " + e.toString());
    }

    @Override
    public void pushMakerUnregisterFinished() {
        Logger.d("pushMakerUnregisterFinished");
    }

    @Override
    public void pushMakerUnregisterFailed(Exception e) {
        Logger.d("pushMakerUnregisterFailed: " + e.toString());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 8.0(API 26)以上のみ。
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            Logger.d("Start onCreate");
        }
    }
}
