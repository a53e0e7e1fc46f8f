// Stand-in for the Google Play Billing Library, which no registry serves: no store is reached.
// It answers as a store where this app is not paid for: setup answers OK, no purchase is owned,
// no product is listed and a billing flow ends with no purchase. Only a test's own call to
// addProduct or deliverPurchase changes that. Answers come on the main thread, after the call
// returns.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final List<SkuDetails> sProducts = new ArrayList<>();
    private static final List<Purchase> sPurchases = new ArrayList<>();
    private static BillingClient sLatestClient;

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            sLatestClient = new BillingClient(mListener);
            return sLatestClient;
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        mHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(sPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails skuDetails : sProducts) {
            if (params.getSkusList().contains(skuDetails.getSku())) {
                found.add(skuDetails);
            }
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        mHandler.post(() -> mListener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : sPurchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.mAcknowledged = true;
            }
        }
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    /** For tests only: lists a product that querySkuDetailsAsync then finds. */
    public static void addProduct(SkuDetails skuDetails) {
        sProducts.add(skuDetails);
    }

    /**
     * For tests only: the purchase is owned from now on, and the latest client built hears of it
     * through its PurchasesUpdatedListener.
     */
    public static void deliverPurchase(Purchase purchase) {
        sPurchases.add(purchase);
        if (sLatestClient != null && sLatestClient.mListener != null) {
            sLatestClient.mHandler.post(() -> sLatestClient.mListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
    }

    /** For tests only: back to no products and no purchases. */
    public static void reset() {
        sProducts.clear();
        sPurchases.clear();
        sLatestClient = null;
    }
}
