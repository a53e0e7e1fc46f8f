package com.prilario.obj3dmodelviewer;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

class AcknowledgeResponseListener implements AcknowledgePurchaseResponseListener {

    WelcomeActivity welcomeActivity;

    @Override

    public void onAcknowledgePurchaseResponse(BillingResult result) {
        result.getResponseCode();
    }

    AcknowledgeResponseListener(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
