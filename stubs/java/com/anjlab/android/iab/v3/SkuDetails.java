// Stand-in for the anjlab billing library's SkuDetails: a product listing. The stand-in has none to give.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    private SkuDetails() {
    }
}
