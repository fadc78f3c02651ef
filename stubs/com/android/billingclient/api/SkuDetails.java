/* Stand-in for the Play Billing Library 1.x (no registry here serves it): only what AndroidIAPImpl calls. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    /**
     * This takes the fields directly; the library builds SkuDetails by parsing a JSON string.
     */
    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
