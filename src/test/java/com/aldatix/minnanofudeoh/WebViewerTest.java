/*
 * Covers the web viewer screens. It tests the landing viewer's loading overlay, error dialog,
 * reload on resume, back navigation and saved state; the launcher's reading of hidden page flags
 * and sending of account data; and the secondary viewer's title, outside links and close
 * confirmation. ScriptRecordingWebView replaces Robolectric's WebView shadow so that every
 * evaluateJavascript call and its callback can be read by index. Each test stores the
 * tutorial-shown flag first so that no viewer starts the tutorial. The tests call the
 * WebViewClient and WebChromeClient methods directly to simulate page events.
 */
package com.aldatix.minnanofudeoh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.aldatix.minnanofudeoh.utils.Const;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewerTest.ScriptRecordingWebView.class)
public class WebViewerTest {
    private static final String URL = "https://www.app-vendor.example/page";

    /** Keeps every script run on the page with its callback; Robolectric's keeps only the last. */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calling super keeps Robolectric's own last-script record working, while the lists
            // add the full ordered history.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    /** The viewers are opened after the first run's tutorial, which every viewer checks for. */
    @Before
    public void tutorialAlreadyShown() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Const.PREFERENCE_KEY_IS_TUTORIAL_ALREADY_SHOWN, true).commit();
    }

    /**
     * Looks the web view up by id, so it works for any viewer whose layout has R.id.webView.
     */
    private static WebView webView(AbstractWebViewerActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static ScriptRecordingWebView page(AbstractWebViewerActivity activity) {
        // Shadow.extract yields this class because the shadows entry in @Config replaces the
        // default WebView shadow.
        return Shadow.extract(webView(activity));
    }

    private static int visibility(AbstractWebViewerActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog posted by the last action is already shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void landingViewerLoadsItsUrlAndHandlesLoadingErrorsBackAndState() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        ActivityController<LandingWebViewerActivity> controller = Robolectric.buildActivity(LandingWebViewerActivity.class, intent).setup();
        LandingWebViewerActivity activity = controller.get();
        WebView web = webView(activity);
        ScriptRecordingWebView page = page(activity);
        WebViewClient client = page.getWebViewClient();
        // The landing viewer loads the data URL of its ACTION_VIEW intent.
        assertEquals(URL, page.getLastLoadedUrl());

        // Page start shows the loading layout, and page finish hides it.
        client.onPageStarted(web, URL, null);
        assertEquals(View.VISIBLE, visibility(activity, R.id.loadingLinearLayout));
        client.onPageFinished(web, URL);
        assertEquals(View.GONE, visibility(activity, R.id.loadingLinearLayout));
        page.getWebChromeClient().onReceivedTitle(web, "Page title");
        assertEquals("Page title", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // A load error shows the overlay and the error dialog, whose Reload reloads.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "failed", URL);
        assertEquals(View.VISIBLE, visibility(activity, R.id.overlayView));
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.msg_error_web_load_failed), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The shadow counts reload calls, so 1 means the dialog's Reload triggered exactly one.
        assertEquals(1, page.getReloadInvocations());
        assertFalse(dialog.isShowing());
        client.onPageFinished(web, URL);
        // Looper time is advanced 500 ms before the check, which leaves room for a delayed hiding
        // of the overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, visibility(activity, R.id.overlayView));

        // Coming back after a failed load reloads; after a good one it does not.
        controller.pause().resume();
        assertEquals(1, page.getReloadInvocations());
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "failed", URL);
        controller.pause().resume();
        assertEquals(2, page.getReloadInvocations());

        // Back walks the history, then closes.
        page.setCanGoBack(true);
        // While history exists, back goes back instead of finishing.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Saved state (the page's history) is restored instead of loading the URL again.
        String visited = URL + "/next";
        // Makes the visited page current, so it differs from the intent URL that a fresh load
        // would show.
        page.pushEntryToHistory(visited);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // setup(state) passes the bundle on to creation and restoring, as a real restart would.
        ActivityController<LandingWebViewerActivity> restoring = Robolectric.buildActivity(LandingWebViewerActivity.class, intent).setup(state);
        assertEquals(visited, webView(restoring.get()).getUrl());

        // The error dialog is rebuilt with a recreated screen, and its Reload reloads that screen.
        page(restoring.get()).getWebViewClient().onReceivedError(webView(restoring.get()), WebViewClient.ERROR_CONNECT, "failed", URL);
        // recreate builds a new activity from saved state; the click must reach the new web view,
        // whose count goes from 0 to 1.
        restoring.recreate();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, page(restoring.get()).getReloadInvocations());
    }

    @Test
    public void launcherReadsThePageFlagsAndSendsTheAccountOnceAllowed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ScriptRecordingWebView page = page(activity);
        // An account is added so that there is data to send once the permission is granted.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("user@example.com", "com.google"));

        // Finishing a page of the service runs two scripts, the rotation flag and then the account
        // flag.
        page.getWebViewClient().onPageFinished(webView(activity), Const.TOP_WEB_URL_WITHOUT_TUTORIAL);
        assertTrue(page.scripts.get(0).contains("__is-rotate-allowed__"));
        assertTrue(page.scripts.get(1).contains("__is-account-required__"));

        // The callback receives the script result as JSON: the string true allows sensor
        // landscape, and anything else, such as null, forces portrait.
        page.callbacks.get(0).onReceiveValue("\"true\"");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        page.callbacks.get(0).onReceiveValue("null");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // An account request first asks for GET_ACCOUNTS, and no third script runs until the
        // permission result arrives.
        page.callbacks.get(1).onReceiveValue("\"true\"");
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, page.scripts.size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // With the permission granted, the account goes to the page as a javascript: call to
        // __applyAccountData__.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        String sent = page.scripts.get(2);
        assertTrue(sent, sent.startsWith("javascript:__applyAccountData__(") && sent.contains("user@example.com"));

        // A page outside the service gets no account, whatever its flags say.
        page.getWebViewClient().onPageFinished(webView(activity), "https://example.org/");
        // The outside page's scripts sit at indexes 3 and 4, so index 4 is its account flag;
        // setting it true adds no script and the count stays at 5.
        page.callbacks.get(4).onReceiveValue("\"true\"");
        assertEquals(5, page.scripts.size());
    }

    @Test
    public void secondaryViewerFollowsTitleConfirmsClosingAndOpensOutsideLinks() {
        // The secondary viewer takes its URL from the secondaryUrl extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondaryWebViewerActivity.class).putExtra("secondaryUrl", URL);
        SecondaryWebViewerActivity activity = Robolectric.buildActivity(SecondaryWebViewerActivity.class, intent).setup().get();
        WebView web = webView(activity);
        ScriptRecordingWebView page = page(activity);
        assertEquals(URL, page.getLastLoadedUrl());

        page.getWebChromeClient().onReceivedTitle(web, "Order");
        assertEquals("Order", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        String outside = "https://example.org/doc?id=1";
        // A localaction link is handled in the app, which returns true: the decoded url parameter
        // opens in a browser through ACTION_VIEW, and the web view stays on its page.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "localaction://open-with-browser.local?url=" + Uri.encode(outside)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(outside, started.getDataString());
        assertEquals(URL, page.getLastLoadedUrl());

        // Close asks for confirmation, and the negative answer keeps the screen open.
        activity.findViewById(R.id.closeButton).performClick();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        // Back asks with the print-order cancel message, and the positive answer finishes the
        // screen.
        activity.onBackPressed();
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.msg_cancel_print_order), shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // A confirmation rebuilt with a recreated screen still closes it.
        ActivityController<SecondaryWebViewerActivity> controller = Robolectric.buildActivity(SecondaryWebViewerActivity.class, intent).setup();
        controller.get().findViewById(R.id.closeButton).performClick();
        // The confirmation is rebuilt after recreate, so its positive button must finish the new
        // activity.
        controller.recreate();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(controller.get().isFinishing());
    }
}
