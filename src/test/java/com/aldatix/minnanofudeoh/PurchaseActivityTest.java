/*
 * Drives the purchase screen against a local shop API server, started once for the class, and a
 * BillingClient whose static setters choose its responses and are cleared before and after each
 * test. Tests open the screen, wait for loading to end, then trigger a purchase, restore, product
 * query or error code and read the dialog that results. Error codes are the numbers passed to
 * PurchaseActivity.error and ProductManager.Callback.error. Each code maps to a message and to
 * either an OK-only or a Close-only dialog. Log lines under Const.TAG tell a refusal by the
 * licence server from a failed request.
 */
package com.aldatix.minnanofudeoh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.aldatix.minnanofudeoh.purchase.MFBillingClient;
import com.aldatix.minnanofudeoh.purchase.ProductManager;
import com.aldatix.minnanofudeoh.utils.Const;
import com.aldatix.minnanofudeoh.utils.HttpRequestClient;

import example.shop.ShopApiServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    /**
     * Shared across the class: startShop starts it and stopShop stops it.
     */
    private static ShopApiServer sServer;

    private ActivityController<PurchaseActivity> mController;
    private PurchaseActivity mActivity;

    @BeforeClass
    public static void startShop() throws Exception {
        sServer = ShopApiServer.start();
    }

    @AfterClass
    public static void stopShop() {
        sServer.stop();
    }

    /**
     * Resetting both before and after each test keeps one test's billing settings out of the next,
     * whatever order they run in.
     */
    @Before
    @After
    public void resetStore() {
        BillingClient.reset();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private String label(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Opens the screen and waits until the product is shown. */
    private void openScreen() {
        mController = Robolectric.buildActivity(PurchaseActivity.class).setup();
        mActivity = mController.get();
        // The product loads in the background; the progress layout turning GONE marks the end of
        // loading.
        Loopers.idleUntil(() -> mActivity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
    }

    /**
     * Clears the latest-dialog record first so an older dialog cannot satisfy the wait, then runs
     * the action and waits for a new dialog.
     */
    private AlertDialog dialogAfter(Runnable action) {
        ShadowAlertDialog.reset();
        action.run();
        Loopers.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog dialogAfterPurchase() {
        return dialogAfter(() -> mActivity.findViewById(R.id.purchaseExeButton).performClick());
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void assertProductShown() {
        assertEquals(mActivity.getString(R.string.label_purchase_title), label(R.id.purchaseLabelTitle));
        // Expected texts for the one product the shop server offers, with the price shown with a
        // thousands separator and a tax note.
        assertEquals("年賀状作成ライセンス（1年）", label(R.id.purchaseLabelProduct));
        assertEquals("すべてのデザインと宛名印刷が1年間使えます。", label(R.id.purchaseLabelDetail));
        assertEquals("価格：1,200円（税込）", label(R.id.purchaseLabelAmount));
        assertEquals("有効期限：2027/12/31 まで", label(R.id.purchaseLabelExpiration));
        assertEquals(mActivity.getString(R.string.label_purchase_note), label(R.id.purchaseLabelNote));
    }

    @Test
    public void openingRestoresQuietlyAndShowsTheShopsProduct() {
        openScreen();

        assertProductShown();
        // Opening runs a quiet restore; with an empty history it only logs code 4002 and shows no
        // dialog.
        assertTrue(ShadowLog.getLogsForTag(Const.TAG).stream()
                .anyMatch(log -> log.msg.equals("onCreate Restore failed error: 4002")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutProductDetailsTheSkuPathShowsTheSameProduct() {
        // With product details reported as unsupported, the older SKU route must produce the same
        // labels.
        BillingClient.setProductDetailsSupported(false);

        openScreen();

        assertProductShown();
    }

    @Test
    public void unpaidPurchaseEndsInTheFailedPurchaseDialog() {
        openScreen();

        // Under the default billing response the purchase fails, and the dialog offers only a
        // Close button.
        AlertDialog dialog = dialogAfterPurchase();

        assertEquals(mActivity.getString(R.string.msg_error_failed_purchase), message(dialog));
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(mActivity.getString(R.string.action_close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void purchasedItemIsRefusedByTheLicenceServer() {
        // A stale order id is stored first to show that a refused licence removes it.
        preferences().edit().putString(Const.KEY_ORDER_ID, "old").commit();
        openScreen();
        // Set after opening, so the quiet restore is unaffected and only the purchase flow gets
        // OK.
        BillingClient.setBillingFlowResponseCode(BillingResponseCode.OK);

        AlertDialog dialog = dialogAfterPurchase();

        assertEquals(mActivity.getString(R.string.msg_error_failed_regist_license), message(dialog));
        // The refused registration has removed the stored order id.
        assertNull(preferences().getString(Const.KEY_ORDER_ID, null));
        // The refusal came from the licence server, not from a failed request.
        assertFalse(ShadowLog.getLogsForTag(Const.TAG).stream().anyMatch(log -> log.msg.contains("request error")));
    }

    @Test
    public void restoreAndAlreadyOwnedBranches() {
        // A history record found on opening goes to the licence server, which refuses it.
        BillingClient.addPurchaseHistory("fudeoh_license_1year", "token-1");
        // The dialog appears while the screen is being created, so mActivity is assigned inside
        // the action.
        AlertDialog refused = dialogAfter(() -> mActivity = Robolectric.buildActivity(PurchaseActivity.class).setup().get());
        assertEquals(mActivity.getString(R.string.msg_error_failed_regist_license), message(refused));

        // ITEM_ALREADY_OWNED falls back to a restore, whose empty history is shown here.
        BillingClient.reset();
        openScreen();
        BillingClient.setBillingFlowResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED);
        assertEquals(mActivity.getString(R.string.msg_error_failed_restore_no_purchase_history), message(dialogAfterPurchase()));

        // A failed history query is 4001.
        BillingClient.setQueryResponseCode(BillingResponseCode.ERROR);
        // The query error hits the restore that ITEM_ALREADY_OWNED still triggers, giving the
        // restore-failed message.
        assertEquals(mActivity.getString(R.string.msg_error_failed_restore), message(dialogAfterPurchase()));
    }

    @Test
    public void productManagerBranches() {
        openScreen();
        List<Integer> errors = new ArrayList<>();
        // Records 0 for a successful completion and the code for each error, so the list shows
        // every outcome in order.
        ProductManager.Callback callback = new ProductManager.Callback() {
            @Override
            public void completion(com.android.billingclient.api.ProductDetails productDetails) {
                errors.add(0);
            }

            @Override
            public void error(int errorCode) {
                errors.add(errorCode);
            }
        };

        // The three requests cover an unknown product id, a failed query and a disconnected
        // client.
        ProductManager.getInstance().requestProducts("no_such_product", callback);
        BillingClient.setQueryResponseCode(BillingResponseCode.ERROR);
        ProductManager.getInstance().requestProducts("fudeoh_license_1year", callback);
        MFBillingClient.getInstance().disconnect();
        ProductManager.getInstance().requestProducts("fudeoh_license_1year", callback);
        // Callbacks can run later on the looper, so errors is compared in the order the callbacks
        // arrived, not the order of the calls.
        Loopers.idleUntil(() -> errors.size() == 3);

        assertEquals(List.of(1001, 2002, 2001), errors);
        // Not connected, the purchase button is 1001 too, whose OK button closes the screen.
        AlertDialog dialog = dialogAfterPurchase();
        assertEquals(mActivity.getString(R.string.msg_error_not_connect_billing_client), message(dialog));
        // In an OK-only dialog, OK closes the purchase screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Loopers.idleUntil(mActivity::isFinishing);
    }

    @Test
    public void errorCodesMapToTheirDialogs() {
        openScreen();
        // Each row holds an error code, its expected message, and whether the dialog shows only OK
        // (true) or only Close (false). 2001 and 2002 share one message, and 9999 shows that an
        // unlisted code falls to the unknown-error message.
        Object[][] cases = {
                {1001, R.string.msg_error_not_connect_billing_client, true},
                {2001, R.string.msg_error_no_product_info, true},
                {2002, R.string.msg_error_no_product_info, true},
                {3002, R.string.msg_error_failed_purchase, false},
                {4001, R.string.msg_error_failed_restore, false},
                {4002, R.string.msg_error_failed_restore_no_purchase_history, false},
                {5001, R.string.msg_error_failed_regist_license, true},
                {9999, R.string.msg_error_unknown, false}};
        for (Object[] c : cases) {
            AlertDialog dialog = dialogAfter(() -> mActivity.error((Integer) c[0]));
            assertEquals("code " + c[0], mActivity.getString((Integer) c[1]), message(dialog));
            boolean okOnly = (Boolean) c[2];
            assertEquals(okOnly ? View.VISIBLE : View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
            assertEquals(okOnly ? View.GONE : View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            // Dismissed so the next dialogAfter waits for a dialog of its own.
            dialog.dismiss();
        }

        // While the state is saved, an error waits for the screen to come back.
        mController.pause().saveInstanceState(new Bundle()).stop();
        ShadowAlertDialog.reset();
        // 3001 gets the same purchase-failed message as 3002, as the check after resuming shows.
        mActivity.error(3001);
        // A condition that is always true gives exactly one idle pass, enough to run anything
        // already posted.
        Loopers.idleUntil(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        mController.start().resume();
        Loopers.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(mActivity.getString(R.string.msg_error_failed_purchase), message(ShadowAlertDialog.getLatestAlertDialog()));

        // An OK dialog rebuilt with a recreated screen keeps its button, which closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // 1001 is OK-only, so the dialog rebuilt by recreate must keep its OK button visible.
        dialogAfter(() -> mActivity.error(1001));
        AlertDialog rebuilt = dialogAfter(mController::recreate);
        assertEquals(View.VISIBLE, rebuilt.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        rebuilt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After recreate the controller holds a new activity, and that one is expected to finish.
        Loopers.idleUntil(mController.get()::isFinishing);
    }

    @Test
    public void httpRequestClientReportsAFailedRequest() {
        boolean[] failed = {false};
        // Nothing is expected to listen on loopback port 1, so only the error callback should
        // fire.
        new HttpRequestClient("https://127.0.0.1:1/", null, new HttpRequestClient.Callback() {
            @Override
            public void completion(JSONObject jsonObject) {
            }

            @Override
            public void error() {
                failed[0] = true;
            }
        }).get();
        Loopers.idleUntil(() -> failed[0]);
    }
}
