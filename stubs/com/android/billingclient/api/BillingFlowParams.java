/*
 * Stand-in for Google Play Billing, which is not served here: only the members this app calls.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds only a product id, taken from whichever of the two details setters ran last.
 */
public class BillingFlowParams {
    /** The id of the product being bought, from either kind of details. */
    final String productId;

    private BillingFlowParams(String productId) {
        this.productId = productId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mProductId;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mProductId = skuDetails.getSku();
            return this;
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            // Only the first entry's product id is kept, while Play Billing keeps the whole list
            // of details.
            mProductId = list.get(0).productDetails.getProductId();
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mProductId);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails mProductDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}
