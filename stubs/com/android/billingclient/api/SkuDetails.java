/*
 * Stand-in for Google Play Billing, which is not served here: only the members this app calls.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

/** One store product through the older SKU API, read from an entry of stubs/store.json. */
public class SkuDetails {
    private final JSONObject mEntry;

    SkuDetails(JSONObject entry) {
        mEntry = entry;
    }

    public String getSku() {
        return mEntry.optString("productId");
    }

    public String getTitle() {
        return mEntry.optString("title");
    }

    public String getDescription() {
        return mEntry.optString("description");
    }

    public String getPrice() {
        return mEntry.optString("price");
    }
}
