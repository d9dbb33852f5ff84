/*
 * Stand-in for Google Play Billing, which is not served here: only the members this app calls.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String mProductId;
    private final String mPurchaseToken;
    private final int mPurchaseState;

    Purchase(String productId, String purchaseToken, int purchaseState) {
        mProductId = productId;
        mPurchaseToken = purchaseToken;
        mPurchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public List<String> getSkus() {
        return Collections.singletonList(mProductId);
    }
}
