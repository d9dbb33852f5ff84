/*
 * Stand-in for Google Play Billing, which is not served here: only the members this app calls.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

/** One store product, read from an entry of stubs/store.json. */
public class ProductDetails {
    private final JSONObject mEntry;

    ProductDetails(JSONObject entry) {
        mEntry = entry;
    }

    public String getProductId() {
        return mEntry.optString("productId");
    }

    public String getTitle() {
        return mEntry.optString("title");
    }

    public String getDescription() {
        return mEntry.optString("description");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails(mEntry.optString("price"));
    }

    public static class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            mFormattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }
}
