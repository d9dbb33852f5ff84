/*
 * Stand-in for Google Play Billing, which is not served here: only the members this app calls.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class PurchaseHistoryRecord {
    private final String mPurchaseToken;
    private final String mProductId;

    PurchaseHistoryRecord(String productId, String purchaseToken) {
        mProductId = productId;
        mPurchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public List<String> getSkus() {
        return getProducts();
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProductId);
    }
}
