/*
 * Owns the app's one Play Billing connection. requestConnect builds a BillingClient that reports
 * purchase results to the PurchaseManager singleton, starts the connection, and reports setup
 * success or failure to the caller's callback. The product and purchase managers read the client
 * through getBillingClient, so requestConnect must run before any of them.
 */
package com.aldatix.minnanofudeoh.purchase;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class MFBillingClient implements BillingClientStateListener {
    public interface Callback {
        void completion(BillingClient billingClient);
        void error();
    }

    private BillingClient mBillingClient;
    private MFBillingClient.Callback mCallback;

    private static MFBillingClient sInstance;
    private MFBillingClient() {
    }
    public static MFBillingClient getInstance() {
        if (sInstance == null) {
            sInstance = new MFBillingClient();
        }
        return sInstance;
    }

    public BillingClient getBillingClient() {
        return mBillingClient;
    }

    /**
     * Returns true only when the client reports the "fff" feature with an OK code. The purchase
     * and restore paths use this to choose between the ProductDetails and SkuDetails APIs. Calling
     * it before requestConnect dereferences a null client.
     */
    public static boolean isProductDetailsSupported() {
        BillingResult result = getInstance()
                .getBillingClient()
                .isFeatureSupported("fff");
        return result.getResponseCode() == BillingResponseCode.OK;
    }

    /**
     * Each call replaces both the stored callback and the client, so a client returned earlier by
     * getBillingClient is no longer the one in use.
     */
    public void requestConnect(Context context, MFBillingClient.Callback callback) {
        mCallback = callback;
        mBillingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(PurchaseManager.getInstance())
                .build();
        connect();
    }

    private void connect() {
        mBillingClient.startConnection(this);
    }

    public void disconnect() {
        mBillingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            mCallback.completion(mBillingClient);
        } else {
            mCallback.error();
        }
    }

    /**
     * Reconnects at once with the same stored callback, so a successful reconnect calls completion
     * again.
     */
    @Override
    public void onBillingServiceDisconnected() {
        connect();
    }
}
