// Stand-in for the Google Play Billing Library, which no registry serves: no store is reached.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
