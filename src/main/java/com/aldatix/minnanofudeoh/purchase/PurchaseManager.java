/*
 * Runs an in-app purchase or a restore and registers the result with a license server.
 * requestPurchase picks the ProductDetails or SkuDetails path by the feature check, reuses cached
 * details when the id matches or fetches them, and launches the billing flow. The outcome arrives
 * in onPurchasesUpdated, since this singleton is the client's purchase listener. A purchased or
 * already owned item goes with its token to registerLicense, which stores the order id and ends in
 * completionPurchase or completionRestore. All paths report to one stored callback, so only one
 * request should be in flight.
 */
package com.aldatix.minnanofudeoh.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.SkuDetails;
import com.aldatix.minnanofudeoh.MainApplication;
import com.aldatix.minnanofudeoh.utils.HttpRequestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager implements PurchasesUpdatedListener {
    public interface Callback {
        void completionPurchase();
        void completionRestore();
        void error(int errorCode);
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that first
     * calls getInstance. License results and purchase registration run on that thread.
     */
    final private Handler handler = new Handler();

    /**
     * Set by the latest requestPurchase and used to launch the billing flow; requestRestore does
     * not change it.
     */
    private Activity mActivity;
    private Callback mCallback;

    private static PurchaseManager sInstance;
    private PurchaseManager() {
    }
    public static PurchaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new PurchaseManager();
        }
        return sInstance;
    }

    /**
     * Cached details are used only when their id equals productId. For example, details cached for
     * one id and a request for another id trigger a fresh query, whose completion launches the
     * flow. Errors from the product managers, such as the not-ready code, are passed through
     * unchanged.
     */
    public void requestPurchase(String productId, Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;

        if (!MFBillingClient.isProductDetailsSupported()) {
            SkuProductManager manager = SkuProductManager.getInstance();
            SkuDetails skuDetails = manager.getSkuDetails();
            if (skuDetails != null && skuDetails.getSku().equals(productId)) {
                // 取得済みの製品情報があれば活用
                startBillingFlow(skuDetails);
            } else {
                // 製品情報取得
                manager.requestProducts(productId, new SkuProductManager.Callback() {
                    @Override
                    public void completion(SkuDetails skuDetails) {
                        startBillingFlow(skuDetails);
                    }

                    @Override
                    public void error(int errorCode) {
                        mCallback.error(errorCode);
                    }
                });
            }
        } else {
            ProductManager manager = ProductManager.getInstance();
            ProductDetails productDetails = manager.getProductDetails();
            if (productDetails != null && productDetails.getProductId().equals(productId)) {
                // 取得済みの製品情報があれば活用
                startBillingFlow(productDetails);
            } else {
                // 製品情報取得
                manager.requestProducts(productId, new ProductManager.Callback() {
                    @Override
                    public void completion(ProductDetails productDetails) {
                        startBillingFlow(productDetails);
                    }

                    @Override
                    public void error(int errorCode) {
                        mCallback.error(errorCode);
                    }
                });
            }
        }
    }

    /**
     * Reads the in-app purchase history and restores from the first record only, using its first
     * product id. An empty history gives 4002 and a failed query gives 4001.
     */
    public void requestRestore(final Callback callback) {
        mCallback = callback;
        BillingClient billingClient = MFBillingClient.getInstance().getBillingClient();
        if (!MFBillingClient.isProductDetailsSupported()) {
            // Taken when the feature check fails; this older query is keyed by the type string and
            // record ids come from getSkus.
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                        // 成功
                        if (list != null && !list.isEmpty()) {
                            PurchaseHistoryRecord purchase = list.get(0);
                            registerLicense(purchase.getPurchaseToken(), purchase.getSkus().get(0), false);
                        } else {
                            mCallback.error(4002); // 該当購入履歴無し
                        }
                    } else {
                        mCallback.error(4001); // 購入履歴取得に失敗
                    }
                }
            });
        } else {
            // Handles the result the same way as the SKU branch, but the product id comes from
            // getProducts.
            billingClient.queryPurchaseHistoryAsync(
                    QueryPurchaseHistoryParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                // 成功
                                if (list != null && !list.isEmpty()) {
                                    PurchaseHistoryRecord purchase = list.get(0);
                                    registerLicense(purchase.getPurchaseToken(), purchase.getProducts().get(0), false);
                                } else {
                                    mCallback.error(4002); // 該当購入履歴無し
                                }
                            } else {
                                mCallback.error(4001); // 購入履歴取得に失敗
                            }
                        }
                    });
        }
    }

    /**
     * A client that is not ready gives 1001 before anything is launched. Otherwise the purchase
     * result arrives later in onPurchasesUpdated, not from this method.
     */
    private void startBillingFlow(SkuDetails skuDetails) {
        BillingClient billingClient = MFBillingClient.getInstance().getBillingClient();
        if (!billingClient.isReady()) {
            mCallback.error(1001);
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(mActivity, flowParams).getResponseCode();
    }

    /**
     * Wraps the details in a one-element ProductDetailsParams list, which the flow builder takes
     * for the ProductDetails API.
     */
    private void startBillingFlow(ProductDetails productDetails) {
        BillingClient billingClient = MFBillingClient.getInstance().getBillingClient();
        if (!billingClient.isReady()) {
            mCallback.error(1001);
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productsList = new ArrayList<>();
        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        productsList.add(productParams);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productsList)
                .build();
        billingClient.launchBillingFlow(mActivity, flowParams).getResponseCode();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // OK with a purchased item registers it. ITEM_ALREADY_OWNED falls back to a restore, so
        // the caller receives completionRestore rather than completionPurchase. Any other code,
        // including a user cancel, gives 3001.
        switch (billingResult.getResponseCode()) {
            case BillingResponseCode.OK:
                // 成功
                if (list != null && !list.isEmpty()) {
                    // Only the first item in PURCHASED state is registered and later items are
                    // ignored. A list holding only pending purchases ends in 3002.
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED) {
                            // Registration is posted to the handler thread rather than run inside
                            // this listener. The return stops the loop so the 3002 error below is
                            // not also sent.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The product id comes from getSkus even when the purchase
                                    // started through ProductDetails.
                                    registerLicense(purchase.getPurchaseToken(), purchase.getSkus().get(0), true);
                                }
                            });
                            return;
                        }
                    }
                    mCallback.error(3002); // 該当購入無し
                } else {
                    mCallback.error(3002); // 該当購入無し
                }
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                requestRestore(mCallback);
                break;
            default:
                mCallback.error(3001); // 購入情報取得に失敗
        }
    }

    /**
     * Sends the platform code "A", the product id, the package name and the purchase token.
     * isPurchase only decides which completion callback fires on success.
     */
    private void registerLicense(String purchaseToken, String productId, final boolean isPurchase) {
        HashMap<String, String> params = new HashMap<>();
        params.put("pf", "A");
        params.put("pid", productId);
        params.put("pkg", "com.aldatix.minnanofudeoh");
        params.put("token", purchaseToken);

        new HttpRequestClient("https://license.example/sc/webfudeoh/front/api/validatereceipt", params, new HttpRequestClient.Callback() {
            @Override
            public void completion(final JSONObject json) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A reply with state 0 counts as success. Any other state, a missing
                            // key, or a transport error gives 5001.
                            if (json.getInt("state") == 0) {
                                // 成功
                                String orderId = json.getString("id");
                                Context context = MainApplication.getInstance().getApplicationContext();
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                // commit writes synchronously, so the order id is stored before
                                // the completion callback runs.
                                editor.putString("orderId", orderId);
                                editor.commit();
                                if (isPurchase) {
                                    mCallback.completionPurchase();
                                } else {
                                    mCallback.completionRestore();
                                }
                            } else {
                                mCallback.error(5001); // ライセンス登録に失敗
                            }
                        } catch (JSONException e) {
                            mCallback.error(5001); // ライセンス登録に失敗
                        }
                    }
                });
            }

            @Override
            public void error() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.error(5001); // ライセンス登録に失敗
                    }
                });
            }
        }).post();
    }
}
