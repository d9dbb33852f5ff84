/*
 * Fetches the details of one in-app product through the ProductDetails API and keeps the last one
 * found. PurchaseManager reuses that cached result to skip a second query for the same product id.
 * A request checks that the shared billing client is ready, then queries asynchronously with this
 * object as listener. It answers through the callback stored by the latest request.
 */
package com.aldatix.minnanofudeoh.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.aldatix.minnanofudeoh.utils.Const;

import java.util.ArrayList;
import java.util.List;

public class ProductManager implements ProductDetailsResponseListener {
    public interface Callback {
        void completion(ProductDetails productDetails);
        void error(int errorCode);
    }

    /**
     * Overwritten by every requestProducts call, so when two requests overlap, both responses go
     * to the newer callback.
     */
    private Callback mCallback;
    /**
     * Stays null until a query returns at least one product. A failed or empty query leaves the
     * previous value in place.
     */
    private ProductDetails mProductDetails;

    private static ProductManager sInstance;
    private ProductManager() {
    }
    public static ProductManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProductManager();
        }
        return sInstance;
    }

    public ProductDetails getProductDetails() {
        return mProductDetails;
    }

    public void requestProducts(String productId, Callback callback) {
        mCallback = callback;
        BillingClient billingClient = MFBillingClient.getInstance().getBillingClient();
        // A client that is still connecting or is disconnected reports not ready. The request then
        // fails at once through the callback and no query is sent.
        if (!billingClient.isReady()) {
            mCallback.error(Const.ERR_BILLING_NOT_READY);
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        productList.add(product);

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(params, this);
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            // 成功
            if (productDetailsList != null && !productDetailsList.isEmpty()) {
                // Only one product id is queried, so only the first entry is kept.
                mProductDetails = productDetailsList.get(0);
                mCallback.completion(mProductDetails);
            } else {
                mCallback.error(Const.ERR_PRODUCT_NONE); // 該当製品無し
            }
        } else {
            mCallback.error(Const.ERR_PRODUCT_FAILED); // 製品情報取得に失敗
        }
    }
}
