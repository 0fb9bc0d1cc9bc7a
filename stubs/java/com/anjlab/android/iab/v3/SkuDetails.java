// Stand-in for the anjlab billing library's SkuDetails: the store's listing of a product, which exists whether or not it is bought.
// The app only checks that a listing exists, so it carries nothing.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    SkuDetails() {
    }
}
