package com.prilario.obj3dmodelviewer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

class BillingStateListener implements BillingClientStateListener {

    WelcomeActivity welcomeActivity;

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Handle purchases that were already made.
            List<Purchase> purchasesList = welcomeActivity.mBillingClient
                    .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
            if (purchasesList.size() != 0) {
                for (Purchase purchase : purchasesList) {
                    welcomeActivity.handlePurchase(purchase);
                }
            }
        }
        welcomeActivity.checkForUpgrade();
    }

    @Override
    public void onBillingServiceDisconnected() {
        welcomeActivity.checkForUpgrade();
    }

    BillingStateListener(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
