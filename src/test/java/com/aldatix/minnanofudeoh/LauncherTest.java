/*
 * Checks launch behaviour under Robolectric: the notification channels made at app start, the
 * first-run tutorial and registration work started by MainActivity, the tutorial's buttons, slides
 * and page dots, and a later launch that skips the tutorial. The tutorial flag lives in default
 * shared preferences, so tests of the later-launch path write it before building the activity.
 * RecordingJobScheduler.WORK collects the intents the registration service enqueues; it is static,
 * so tests clear it before reading index 0.
 */
package com.aldatix.minnanofudeoh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.aldatix.minnanofudeoh.utils.Const;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Returns the last URL the launcher's web view was asked to load, or null if it loaded none.
     */
    private static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    @Test
    public void appStartCreatesBothNotificationChannels() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The main channel is high importance; the service channel has importance none and is
        // named from its own string.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(app.getString(R.string.text_notification_channel_id)).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_NONE,
                manager.getNotificationChannel(app.getString(R.string.text_notification_channel_id_service)).getImportance());
        assertEquals(app.getString(R.string.text_notification_channel_service),
                manager.getNotificationChannel(app.getString(R.string.text_notification_channel_id_service)).getName());
    }

    @Test
    public void firstLaunchOpensTutorialAndEnqueuesRegistration() {
        RecordingJobScheduler.WORK.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Without the flag, the launcher starts the tutorial for a result and loads no page until
        // the tutorial returns.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), started.intent.getComponent().getClassName());
        // 2 is the request code that MainActivity.onActivityResult compares with
        // REQUEST_CODE_TUTORIAL.
        assertEquals(2, started.requestCode);
        assertNull(loadedUrl(activity));
        Intent registration = RecordingJobScheduler.WORK.get(0);
        assertEquals(MyRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        // No unregister extra marks this as a register request.
        assertFalse(registration.hasExtra("extraDoUnregister"));

        // Leaving the tutorial with Back gives no data and loads nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertNull(loadedUrl(activity));
    }

    @Test
    public void tutorialButtonsStoreTheFlagAndPickTheLauncherPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tutorialIntent = shadowOf(main).getNextStartedActivityForResult().intent;

        // Each row pairs a tutorial button id with the top page the launcher should load after it.
        // The ids are stored as strings to fit the String array.
        String[][] cases = {
                {String.valueOf(R.id.loginButton), Const.TOP_WEB_URL_LOGIN},
                {String.valueOf(R.id.tryToUseButton), Const.TOP_WEB_URL_TRY_TO_USE}};
        for (String[] c : cases) {
            // A fresh tutorial is built for each case from the launcher's own intent, so each
            // click is seen by a new activity.
            TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
            tutorial.findViewById(Integer.parseInt(c[0])).performClick();

            assertTrue(tutorial.isFinishing());
            // Either button stores the tutorial-shown flag before finishing, so the next launch
            // skips the tutorial.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(tutorial)
                    .getBoolean(Const.PREFERENCE_KEY_IS_TUTORIAL_ALREADY_SHOWN, false));
            ShadowActivity shadow = shadowOf(tutorial);
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            // Hands the tutorial's result intent back to the launcher as if it had returned from
            // startActivityForResult.
            shadowOf(main).receiveResult(tutorialIntent, shadow.getResultCode(), shadow.getResultIntent());
            assertEquals(c[1], loadedUrl(main));
        }

    }

    @Test
    public void tutorialShowsThreeSlidesWithDotsThatFollowThePage() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        ViewGroup dots = tutorial.findViewById(R.id.viewPagerIndicator);

        // Opening the tutorial also asks for the notification permission.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(tutorial).getLastRequestedPermission().requestedPermissions[0]);
        Set<Integer> slides = new HashSet<>();
        for (int page = 0; page < 3; page++) {
            // ViewPager keeps only nearby pages as children, so slide drawables are collected
            // while moving through every page.
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                // getCreatedFromResId gives the drawable resource each slide's ImageView was built
                // from.
                slides.add(shadowOf(((ImageView) pager.getChildAt(i)).getDrawable()).getCreatedFromResId());
            }
            assertEquals(3, dots.getChildCount());
            // Exactly the dot at the current page uses the active drawable, and the other two use
            // the normal one.
            for (int i = 0; i < 3; i++) {
                assertEquals(i == page ? R.drawable.page_control_active : R.drawable.page_control_normal,
                        shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
            }
        }
        Set<Integer> expected = new HashSet<>();
        for (int i = 1; i <= 3; i++) {
            // getIdentifier returns 0 for a name that does not exist, so the check below proves
            // all three tutorial drawables are real.
            expected.add(tutorial.getResources().getIdentifier("tutorial_" + i, "drawable", tutorial.getPackageName()));
        }
        assertEquals(expected, slides);
        assertFalse(expected.contains(0));
    }

    @Test
    public void laterLaunchLoadsThePageWithoutTutorial() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Const.PREFERENCE_KEY_IS_TUTORIAL_ALREADY_SHOWN, true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With the flag set, nothing is started and the home page without the tutorial loads
        // directly.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Const.TOP_WEB_URL_WITHOUT_TUTORIAL, loadedUrl(activity));
    }
}
