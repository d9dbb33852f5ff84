/*
 * Does the same single-product lookup as ProductManager, but through the older SkuDetails API, for
 * when the feature check in MFBillingClient fails. It checks that the shared client is ready and
 * queries one in-app SKU asynchronously with itself as listener. The first result is cached for
 * reuse by PurchaseManager, and replies go through the callback from the latest request.
 */
package com.aldatix.minnanofudeoh.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.aldatix.minnanofudeoh.utils.Const;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SkuProductManager implements SkuDetailsResponseListener {
    public interface Callback {
        void completion(SkuDetails skuDetails);
        void error(int errorCode);
    }

    /**
     * Replaced by every requestProducts call, so overlapping requests both answer the newer
     * callback.
     */
    private Callback mCallback;
    /**
     * Replaced only by a successful, non-empty response; errors keep the earlier cached value.
     */
    private SkuDetails mSkuDetails;

    private static SkuProductManager sInstance;
    private SkuProductManager() {
    }
    public static SkuProductManager getInstance() {
        if (sInstance == null) {
            sInstance = new SkuProductManager();
        }
        return sInstance;
    }

    public SkuDetails getSkuDetails() {
        return mSkuDetails;
    }

    public void requestProducts(String productId, Callback callback) {
        mCallback = callback;
        BillingClient billingClient = MFBillingClient.getInstance().getBillingClient();
        // Fails immediately with the not-ready code instead of sending the query.
        if (!billingClient.isReady()) {
            mCallback.error(Const.ERR_BILLING_NOT_READY);
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(productId);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, this);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            // 成功
            if (list != null && !list.isEmpty()) {
                // Only one SKU is requested, so only the first entry is kept and handed to the
                // callback.
                mSkuDetails = list.get(0);
                mCallback.completion(mSkuDetails);
            } else {
                mCallback.error(Const.ERR_PRODUCT_NONE); // 該当製品無し
            }
        } else {
            mCallback.error(Const.ERR_PRODUCT_FAILED); // 製品情報取得に失敗
        }
    }
}
