/*
 * Feeds a register intent, a repeated register, an unregister, a repeated unregister and an empty
 * intent directly to the registration service's onHandleWork, then compares the log messages in
 * order. The intents come from the service's own start methods and are captured by
 * RecordingJobScheduler. The repeated register is skipped, the repeated unregister fails because
 * no terminal remains registered, and the empty intent fails for lack of a terminal id.
 */
package com.aldatix.minnanofudeoh;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.aldatix.minnanofudeoh.utils.Const;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void registerSkipUnregisterAndFailuresAreLogged() {
        Context context = RuntimeEnvironment.getApplication();
        // WORK is static and keeps entries from earlier tests, so it is emptied before indexes 0
        // and 1 are read.
        RecordingJobScheduler.WORK.clear();
        MyRegistrationIntentService.startIntentService(context);
        MyRegistrationIntentService.startUnregisterIntentService(context);
        Intent register = RecordingJobScheduler.WORK.get(0);
        Intent unregister = RecordingJobScheduler.WORK.get(1);

        MyRegistrationIntentService service = Robolectric.setupService(MyRegistrationIntentService.class);
        service.onHandleWork(register);
        service.onHandleWork(register);
        service.onHandleWork(unregister);
        service.onHandleWork(unregister);
        service.onHandleWork(new Intent());

        // The first message comes from creating the service, before any work is handled.
        List<String> logs = ShadowLog.getLogsForTag(Const.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(List.of(
                "Start onCreate",
                "pushMakerRegisterFinished",
                "pushMakerRegisterSkipped",
                "pushMakerUnregisterFinished",
                "pushMakerUnregisterFailed: java.lang.IllegalStateException: no terminal is registered",
                "pushMakerRegisterFailed: java.lang.IllegalArgumentException: extraTerminalId is missing"), logs);
    }
}
