/*
 * Shows the single license product for sale and lets the user buy it through Play Billing.
 * onCreate connects the shared billing client. Once connected, it tries a restore on the main
 * thread when no "orderId" is stored, then asks the shop server for the product id and expiry
 * text. It then looks the product up through whichever product manager the billing library
 * supports and fills the labels; the restore and the lookup run side by side. Successes and
 * failures end in a dialog from showCompleteDialog or showErrorDialog, and errors that arrive
 * after the state is saved wait in mResumeErrorCode until onResumeFragments.
 */
package com.aldatix.minnanofudeoh;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import com.aldatix.minnanofudeoh.purchase.MFBillingClient;
import com.aldatix.minnanofudeoh.purchase.ProductManager;
import com.aldatix.minnanofudeoh.purchase.PurchaseManager;
import com.aldatix.minnanofudeoh.purchase.SkuProductManager;
import com.aldatix.minnanofudeoh.utils.Const;
import com.aldatix.minnanofudeoh.utils.HttpRequestClient;
import com.aldatix.minnanofudeoh.utils.Logger;
import com.aldatix.minnanofudeoh.widget.MessageDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AbstractCommonActivity implements View.OnClickListener, MessageDialogFragment.DialogViewCallback, PurchaseManager.Callback {
    public static final String PURCHASE_EXTRA_ACTION = "PURCHASE_EXTRA_ACTION";

    /**
     * Created with the activity on the main thread, so work posted here touches views on the UI
     * thread; the billing and HTTP callbacks below post through it.
     */
    private final Handler handler = new Handler();
    private FrameLayout mProgressLayout;
    private TextView mTextViewTitle;
    private TextView mTextViewProduct;
    private TextView mTextViewDetail;
    private TextView mTextViewAmount;
    private TextView mTextViewExpiration;
    private TextView mTextViewNote;
    /**
     * True from onSaveInstanceState until the next onResumeFragments; while set, showErrorDialog
     * stores its code instead of showing a fragment.
     */
    private boolean mIsSavedInstance = false;
    /**
     * The error held back while mIsSavedInstance is set; only the latest one is kept, and 0 means
     * none, since showErrorDialog ignores 0.
     */
    private int mResumeErrorCode = 0;

    /**
     * Filled from the server's "productid" in getProductId and then used by findProductInfo and by
     * the purchase button.
     */
    private String mProductId;

    @Override
    public int getContentViewResource() {
        return R.layout.activity_purchase;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressLayout = this.findViewById(R.id.progressLayout);

        mTextViewTitle = this.findViewById(R.id.purchaseLabelTitle);
        mTextViewProduct = this.findViewById(R.id.purchaseLabelProduct);
        mTextViewDetail = this.findViewById(R.id.purchaseLabelDetail);
        mTextViewAmount = this.findViewById(R.id.purchaseLabelAmount);
        mTextViewExpiration = this.findViewById(R.id.purchaseLabelExpiration);
        mTextViewNote = this.findViewById(R.id.purchaseLabelNote);

        Button buttonBack = this.findViewById(R.id.purchaseBackButton);
        Button buttonExe = this.findViewById(R.id.purchaseExeButton);
        buttonBack.setOnClickListener(this);
        buttonExe.setOnClickListener(this);

        // The progress overlay stays up until findProductInfo fills the labels or a dialog
        // replaces it.
        showProgress();
        // we must start connection first.
        MFBillingClient.getInstance().requestConnect(getApplicationContext(), new MFBillingClient.Callback() {
            @Override
            public void completion(BillingClient billingClient) {
                // Posted so the preference read, the restore request and the HTTP call start from
                // the main thread, whatever thread the billing client reports on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String orderId = preferences.getString("orderId", null);
                        // A stored orderId means a purchase was registered earlier, so the restore
                        // is skipped; ERR_API_REGIST_LICENSE clears it so the next visit restores
                        // again.
                        if (orderId == null) {
                            // User has not purchased license. Try Restore.
                            PurchaseManager.getInstance().requestRestore(new PurchaseManager.Callback() {
                                @Override
                                public void completionPurchase() {
                                }

                                @Override
                                public void completionRestore() {
                                    String dialogTitle = getString(R.string.title_restore_finished);
                                    String dialogMessage = getString(R.string.msg_restore_success);
                                    showCompleteDialog(dialogTitle, dialogMessage);
                                }

                                @Override
                                public void error(int errorCode) {
                                    Logger.d("onCreate Restore failed error: " + errorCode);
                                    // a missing purchase history is not shown as an error here
                                    if (errorCode != Const.ERR_RESTORE_NONE) {
                                        showErrorDialog(errorCode);
                                    }
                                }
                            });
                        }
                        // Runs whether or not a restore was started, so the product lookup does
                        // not wait for the restore result.
                        getProductId();
                    }
                });
            }

            @Override
            public void error() {
                // Without a billing connection no lookup starts, so this error dialog is what
                // replaces the progress overlay.
                showErrorDialog(Const.ERR_BILLING_NOT_READY);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with requestConnect in onCreate, so the connection lives only as long as this
        // screen.
        MFBillingClient.getInstance().disconnect();
    }

    @Override
    protected void onResumeFragments() {
        // The flag is cleared before showErrorDialog so the held code is shown now instead of
        // being stored again; a held code of 0 shows nothing.
        if (mIsSavedInstance) {
            mIsSavedInstance = false;
            showErrorDialog(mResumeErrorCode);
            mResumeErrorCode = 0;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set before super so any error dialog requested from this point on is held back.
        mIsSavedInstance = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.purchaseBackButton:
                finish();
                break;
            case R.id.purchaseExeButton:
                showProgress();
                // The activity is both host and callback, so the outcome arrives in
                // completionPurchase, completionRestore or error below.
                PurchaseManager.getInstance().requestPurchase(mProductId, this, this);
                break;

            default:
                break;
        }
    }

    @Override
    public void dialogCallback() {
        // Reached from dialogs created with this activity as callback, that is the completion
        // dialogs and error dialogs that have a positive button, so those close the screen.
        finish();
    }

    // region PurchaseManager.Callback
    @Override
    public void completionPurchase() {
        String dialogTitle = getString(R.string.title_purchase_finished);
        String dialogMessage = getString(R.string.msg_purchase_success);
        showCompleteDialog(dialogTitle, dialogMessage);
    }

    @Override
    public void completionRestore() {
        String dialogTitle = getString(R.string.title_restore_finished);
        String dialogMessage = getString(R.string.msg_restore_success);
        showCompleteDialog(dialogTitle, dialogMessage);
    }

    @Override
    public void error(int errorCode) {
        Logger.d("Purchase failed error: " + errorCode);
        showErrorDialog(errorCode);
    }
    // endregion

    // region privateMethod
    private void showProgress() {
        mProgressLayout.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Null input does nothing. The work is posted to the main handler so callers on other threads
     * can use it, and the overlay is hidden in the same step that shows the dialog.
     */
    private void hideProgressAndShowDialog(MessageDialogFragment dialogFragment) {
        if (dialogFragment == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                dialogFragment.show(getFragmentManager(), "dialog");
            }
        });
    }

    private void showCompleteDialog(String title, String message) {
        // Passes this as callback with only an OK button, so acknowledging success ends the
        // activity through dialogCallback.
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(this, title, message, null, getString(R.string.action_ok), true);
        hideProgressAndShowDialog(dialogFragment);
    }

    private void showErrorDialog(int errorCode) {
        // 0 is the no-error value, for example when onResumeFragments runs with nothing held.
        if (errorCode == 0) {
            return;
        }

        if (mIsSavedInstance) {
            // onResume前にダイアログを表示しようとしたら例外発生する場合があるため，表示待機対象とする
            mResumeErrorCode = errorCode;
            // onResumeFragmentsでエラーダイアログを表示する
            return;
        }

        String dialogMessage = null;
        String positive = null;
        String negative = null;
        // ダイアログの外側タップで表示をキャンセルできるように設定するか否か (true=設定する @ negativeボタンが存在しない場合のみ)
        boolean cancelable = false;
        // Each case sets either a positive OK button, which later makes this activity the
        // callback, or a negative Close button with a null callback.
        switch (errorCode) {
            case Const.ERR_BILLING_NOT_READY:
                dialogMessage = getString(R.string.msg_error_not_connect_billing_client);
                positive = getString(R.string.action_ok);
                cancelable = true;
                break;

            case Const.ERR_PRODUCT_FAILED:
            case Const.ERR_PRODUCT_NONE:
                dialogMessage = getString(R.string.msg_error_no_product_info);
                positive = getString(R.string.action_ok);
                cancelable = true;
                break;

            case Const.ERR_PURCHASE_FAILED:
            case Const.ERR_PURCHASE_NONE:
                dialogMessage = getString(R.string.msg_error_failed_purchase);
                negative = getString(R.string.action_close);
                break;

            case Const.ERR_API_REGIST_LICENSE:
                // first remove orderId(newest) form preferences.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("orderId", null);
                editor.commit();

                dialogMessage = getString(R.string.msg_error_failed_regist_license);
                positive = getString(R.string.action_ok);
                cancelable = true;
                break;

            case Const.ERR_RESTORE_FAILED:
                dialogMessage = getString(R.string.msg_error_failed_restore);
                negative = getString(R.string.action_close);
                break;

            case Const.ERR_RESTORE_NONE:
                dialogMessage = getString(R.string.msg_error_failed_restore_no_purchase_history);
                negative = getString(R.string.action_close);
                break;

            default:
                // 未定義のエラーは全て「不明なエラー」とする
                dialogMessage = getString(R.string.msg_error_unknown);
                negative = getString(R.string.action_close);
                break;
        }

        // Example: ERR_BILLING_NOT_READY gives positive OK, negative null and cancelable true, so
        // the callback is this and an outside tap can dismiss it; ERR_RESTORE_FAILED gives
        // negative Close, a null callback, and cancelable stays false.
        MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance((positive == null ? null : this), getString(R.string.common_error), dialogMessage, negative, positive, cancelable && (negative == null));
        hideProgressAndShowDialog(dialogFragment);
    }

    private void getProductId() {
        HttpRequestClient.Callback callback = new HttpRequestClient.Callback() {
            @Override
            public void completion(JSONObject response) {
                try {
                    // Expects a response shaped like {"android": {"productid": ..., "validto":
                    // ...}}; a missing key throws JSONException and lands in the catch below.
                    JSONObject productInfo = response.getJSONObject("android");
                    mProductId = productInfo.getString("productid");
                    String productExpiration = productInfo.getString("validto");
                    // validto is not parsed; it is shown as given in the expiration label.
                    findProductInfo(productExpiration);
                } catch (JSONException e) {
                    // サーバからのレスポンスに対するエラーは接続エラー扱いとする
                    showErrorDialog(Const.ERR_BILLING_NOT_READY);
                }
            }

            @Override
            public void error() {
                // サーバと通信ができないケースは接続エラー扱いとする
                // THREAD: Http request thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog(Const.ERR_BILLING_NOT_READY);
                    }
                });
            }
        };

        // A GET to the shop API; its callback drives the rest of the screen setup.
        HttpRequestClient request = new HttpRequestClient("https://shop.example/sc/webfudeoh/front/api/ecproduct", null, callback);
        request.get();
    }

    private void findProductInfo(String productExpiration) {
        // Billing versions without ProductDetails use the SkuDetails lookup; both branches fill
        // the same labels the same way and then return.
        if (!MFBillingClient.isProductDetailsSupported()) {
            SkuProductManager.getInstance().requestProducts(mProductId, new SkuProductManager.Callback() {
                @Override
                public void completion(SkuDetails skuDetails) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mTextViewTitle.setText(getString(R.string.label_purchase_title));
                            mTextViewProduct.setText(skuDetails.getTitle());
                            mTextViewDetail.setText(skuDetails.getDescription());
                            String price = skuDetails.getPrice();
                            // exclude first char (currency symbol).
                            String amountString = price.substring(1);
                            // replace swaps each literal "x" in the template for the amount, e.g.
                            // "x yen" with "4.99" gives "4.99 yen".
                            mTextViewAmount.setText(getString(R.string.label_purchase_amount).replace("x", amountString));
                            mTextViewExpiration.setText(getString(R.string.label_purchase_expiration).replace("x", productExpiration));
                            mTextViewNote.setText(getString(R.string.label_purchase_note));
                            hideProgress();
                        }
                    });
                }

                @Override
                public void error(int errorCode) {
                    // showErrorDialog posts the dialog itself, so no extra post is needed here.
                    showErrorDialog(errorCode);
                }
            });
            return;
        }

        // ProductDetails path; the price comes from the one-time purchase offer and is trimmed and
        // substituted exactly as in the SkuDetails branch.
        ProductManager.getInstance().requestProducts(mProductId, new ProductManager.Callback() {
            @Override
            public void completion(ProductDetails productDetails) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mTextViewTitle.setText(getString(R.string.label_purchase_title));
                        mTextViewProduct.setText(productDetails.getTitle());
                        mTextViewDetail.setText(productDetails.getDescription());
                        String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                        // exclude first char (currency symbol).
                        String amountString = price.substring(1);
                        mTextViewAmount.setText(getString(R.string.label_purchase_amount).replace("x", amountString));
                        mTextViewExpiration.setText(getString(R.string.label_purchase_expiration).replace("x", productExpiration));
                        mTextViewNote.setText(getString(R.string.label_purchase_note));
                        hideProgress();
                    }
                });
            }

            @Override
            public void error(int errorCode) {
                showErrorDialog(errorCode);
            }
        });
    }
    // endregion
}
