// Stand-in for the anjlab in-app billing library's BillingProcessor: reaches no billing service and answers unpaid.
// Nothing is owned unless a product id is in OWNED_PRODUCT_IDS, which is empty and which only tests may fill;
// no purchase is ever made or completed and a restore finds nothing. The store lists every product it is asked about.
package com.anjlab.android.iab.v3;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {
    /** Product ids reported as owned (subscribed). Empty; main code never adds to it. */
    public static final Set<String> OWNED_PRODUCT_IDS = Collections.synchronizedSet(new HashSet<String>());

    private volatile IBillingHandler mHandler;

    /** Reports onBillingInitialized on the main thread, as the library does once its service is bound. */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        mHandler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IBillingHandler handler = mHandler;
                if (handler != null) {
                    handler.onBillingInitialized();
                }
            }
        });
    }

    /** No purchase screen is ever started, so no activity result is the billing processor's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean loadOwnedPurchasesFromGoogle() {
        return true;
    }

    public TransactionDetails getSubscriptionTransactionDetails(String productId) {
        return OWNED_PRODUCT_IDS.contains(productId) ? new TransactionDetails(new PurchaseInfo(productId)) : null;
    }

    public SkuDetails getSubscriptionListingDetails(String productId) {
        return new SkuDetails();
    }

    public void release() {
        mHandler = null;
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }
}
