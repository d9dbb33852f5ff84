package com.aldatix.minnanofudeoh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.aldatix.minnanofudeoh.utils.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    @Test
    public void appStartCreatesBothNotificationChannels() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(app.getString(R.string.text_notification_channel_id)).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_NONE,
                manager.getNotificationChannel(app.getString(R.string.text_notification_channel_id_service)).getImportance());
        assertEquals(app.getString(R.string.text_notification_channel_service),
                manager.getNotificationChannel(app.getString(R.string.text_notification_channel_id_service)).getName());
    }

    @Test
    public void firstLaunchOpensTutorialAndEnqueuesRegistration() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);
        assertNull(loadedUrl(activity));
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        assertNotNull(scheduler.getPendingJob(1001));

        // Leaving the tutorial with Back gives no data and loads nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(loadedUrl(activity));
    }

    @Test
    public void tutorialButtonsStoreTheFlagAndPickTheLauncherPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tutorialIntent = shadowOf(main).getNextStartedActivityForResult().intent;

        String[][] cases = {
                {String.valueOf(R.id.loginButton), Const.TOP_WEB_URL_LOGIN},
                {String.valueOf(R.id.tryToUseButton), Const.TOP_WEB_URL_TRY_TO_USE}};
        for (String[] c : cases) {
            TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
            tutorial.findViewById(Integer.parseInt(c[0])).performClick();

            assertTrue(tutorial.isFinishing());
            assertTrue(PreferenceManager.getDefaultSharedPreferences(tutorial)
                    .getBoolean(Const.PREFERENCE_KEY_IS_TUTORIAL_ALREADY_SHOWN, false));
            ShadowActivity shadow = shadowOf(tutorial);
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            shadowOf(main).receiveResult(tutorialIntent, shadow.getResultCode(), shadow.getResultIntent());
            assertEquals(c[1], loadedUrl(main));
        }

    }

    @Test
    public void laterLaunchLoadsThePageWithoutTutorial() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Const.PREFERENCE_KEY_IS_TUTORIAL_ALREADY_SHOWN, true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Const.TOP_WEB_URL_WITHOUT_TUTORIAL, loadedUrl(activity));
    }
}
