package com.prilario.obj3dmodelviewer;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.ump.ConsentInformation;

public class WelcomeActivity extends AppCompatActivity {

    private static final int REQUEST_CODE = 0;

    Context mContext;

    boolean mInitializationFinished;

    CountDownTimer mCountDownTimer;

    BillingClient mBillingClient;
    private PurchasesUpdatedListener mPurchaseUpdateListener;
    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener;

    private ConsentInformation mConsentInformation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setUpBilling() {

    }

    public void checkForUpgrade() {

    }

    public void checkForConsent() {

    }

    public void loadForm() {

    }

    public void initializeAdsEEA() {

    }

    public void initializeAdsNoEEA() {

    }

    public void finalizeInitialization() {

    }

    void handlePurchase(Purchase purchase) {

    }
}
