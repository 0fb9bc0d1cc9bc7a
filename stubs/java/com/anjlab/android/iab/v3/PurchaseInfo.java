// Stand-in for the anjlab billing library's PurchaseInfo: the data of a purchase of one product, made locally
// (order id and token are "local-order-<product>" / "local-token-<product>", no payload, no purchase time).
package com.anjlab.android.iab.v3;

import java.util.Date;

public class PurchaseInfo {
    private final String mProductId;

    PurchaseInfo(String productId) {
        mProductId = productId;
    }

    public ResponseData parseResponseData() {
        ResponseData data = new ResponseData();
        data.orderId = "local-order-" + mProductId;
        data.productId = mProductId;
        data.purchaseToken = "local-token-" + mProductId;
        data.purchaseState = PurchaseState.PurchasedSuccessfully;
        return data;
    }

    public enum PurchaseState {
        PurchasedSuccessfully
    }

    public static class ResponseData {
        public String orderId;
        public String productId;
        public Date purchaseTime;
        public PurchaseState purchaseState;
        public String developerPayload;
        public String purchaseToken;
    }
}
