// Stand-in for the anjlab billing library's SkuDetails: the store's listing of a product, which exists whether or not it is bought.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String productId;

    SkuDetails(String productId) {
        this.productId = productId;
    }
}
