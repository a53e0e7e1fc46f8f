package com.prilario.obj3dmodelviewer;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

class PurchaseUpdateListener implements PurchasesUpdatedListener {

    WelcomeActivity welcomeActivity;

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {

    }

    PurchaseUpdateListener(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
