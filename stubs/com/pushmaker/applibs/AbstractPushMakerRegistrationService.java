/*
 * Stand-in for the push SDK's registration service and its server, which are not served here.
 * It keeps the registered terminal id in the app's default SharedPreferences and reports each
 * outcome through the callbacks the app overrides.
 */
package com.pushmaker.applibs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public abstract class AbstractPushMakerRegistrationService extends JobIntentService {
    private static final String KEY_TERMINAL_ID = "pushmaker_terminal_id";

    public abstract void pushMakerRegisterFinished();

    public abstract void pushMakerRegisterSkipped();

    public abstract void pushMakerRegisterFailed(Exception e);

    public abstract void pushMakerUnregisterFinished();

    public abstract void pushMakerUnregisterFailed(Exception e);

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String registered = preferences.getString(KEY_TERMINAL_ID, null);
        if (intent.getBooleanExtra("extraDoUnregister", false)) {
            if (registered == null) {
                pushMakerUnregisterFailed(new IllegalStateException("no terminal is registered"));
            } else {
                preferences.edit().remove(KEY_TERMINAL_ID).commit();
                pushMakerUnregisterFinished();
            }
            return;
        }
        String terminalId = intent.getStringExtra("extraTerminalId");
        if (terminalId == null) {
            pushMakerRegisterFailed(new IllegalArgumentException("extraTerminalId is missing"));
        } else if (terminalId.equals(registered)) {
            pushMakerRegisterSkipped();
        } else {
            preferences.edit().putString(KEY_TERMINAL_ID, terminalId).commit();
            pushMakerRegisterFinished();
        }
    }
}
