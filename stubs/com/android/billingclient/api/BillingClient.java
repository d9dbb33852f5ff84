/*
 * Stand-in for Google Play Billing, which is not served here: only the members this app calls.
 * The store's products come from stubs/store.json. It answers unpaid: the purchase history is
 * empty and a billing flow ends in USER_CANCELED, unless a test's own call to one of the static
 * set/add methods below says otherwise. Every answer is posted to the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** The feature name of the product-details API. */
    private static final String FEATURE_PRODUCT_DETAILS = "fff";

    private static boolean sProductDetailsSupported = true;
    private static int sBillingFlowResponseCode = BillingResponseCode.USER_CANCELED;
    private static int sQueryResponseCode = BillingResponseCode.OK;
    private static final List<PurchaseHistoryRecord> sHistory = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /** For tests only: whether the product-details feature is reported as supported. */
    public static void setProductDetailsSupported(boolean supported) {
        sProductDetailsSupported = supported;
    }

    /**
     * For tests only: what a billing flow reports. OK reports the product as purchased;
     * ITEM_ALREADY_OWNED and USER_CANCELED report no purchase.
     */
    public static void setBillingFlowResponseCode(int responseCode) {
        sBillingFlowResponseCode = responseCode;
    }

    /** For tests only: what the product, SKU and purchase history queries answer. */
    public static void setQueryResponseCode(int responseCode) {
        sQueryResponseCode = responseCode;
    }

    /** For tests only: adds a record to the purchase history. */
    public static void addPurchaseHistory(String productId, String purchaseToken) {
        sHistory.add(new PurchaseHistoryRecord(productId, purchaseToken));
    }

    /** For tests only: back to an unpaid store with the feature supported. */
    public static void reset() {
        sProductDetailsSupported = true;
        sBillingFlowResponseCode = BillingResponseCode.USER_CANCELED;
        sQueryResponseCode = BillingResponseCode.OK;
        sHistory.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        mHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    public BillingResult isFeatureSupported(String feature) {
        boolean supported = FEATURE_PRODUCT_DETAILS.equals(feature) && sProductDetailsSupported;
        return result(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            JSONObject entry = findProduct(product.productId);
            if (entry != null) {
                found.add(new ProductDetails(entry));
            }
        }
        BillingResult result = result(sQueryResponseCode);
        mHandler.post(() -> listener.onProductDetailsResponse(result, found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            JSONObject entry = findProduct(sku);
            if (entry != null) {
                found.add(new SkuDetails(entry));
            }
        }
        BillingResult result = result(sQueryResponseCode);
        mHandler.post(() -> listener.onSkuDetailsResponse(result, found));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        List<PurchaseHistoryRecord> history = new ArrayList<>(sHistory);
        BillingResult result = result(sQueryResponseCode);
        mHandler.post(() -> listener.onPurchaseHistoryResponse(result, history));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        queryPurchaseHistoryAsync(params.productType, listener);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = sBillingFlowResponseCode;
        List<Purchase> purchases = code == BillingResponseCode.OK
                ? Collections.singletonList(new Purchase(params.productId, "token-" + System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED))
                : null;
        mHandler.post(() -> mListener.onPurchasesUpdated(result(code), purchases));
        return result(BillingResponseCode.OK);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** The entry of stubs/store.json with this product id, or null. */
    private static JSONObject findProduct(String productId) {
        try (InputStream in = BillingClient.class.getResourceAsStream("/store.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject entry = products.getJSONObject(i);
                if (entry.getString("productId").equals(productId)) {
                    return entry;
                }
            }
            return null;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/store.json is unreadable", e);
        }
    }
}
