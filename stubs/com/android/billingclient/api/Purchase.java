// Stand-in for the Google Play Billing Library, which no registry serves: no store is reached.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mPurchaseToken;
    private final int mPurchaseState;
    /**
     * Set by this stub's acknowledgePurchase, whereas the real Purchase reads acknowledgement from
     * its purchase JSON.
     */
    boolean mAcknowledged;

    public Purchase(String purchaseToken, int purchaseState) {
        mPurchaseToken = purchaseToken;
        mPurchaseState = purchaseState;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            mPurchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
