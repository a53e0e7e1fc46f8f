// Stand-in for the Google Play Billing Library, which no registry serves: no store is reached.
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    public SkuDetails(String sku, String price) {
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
