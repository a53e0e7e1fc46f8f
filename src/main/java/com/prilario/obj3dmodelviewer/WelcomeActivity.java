package com.prilario.obj3dmodelviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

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
        mContext = this;
        setUpBilling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the splash once start-up is done leads on to the main screen again.
        if (mInitializationFinished) {
            startActivity(new Intent(mContext, MainActivity.class));
        }
    }

    private void setUpBilling() {
        mPurchaseUpdateListener = new PurchaseUpdateListener(this);
        mAcknowledgePurchaseResponseListener = new AcknowledgeResponseListener(this);
        mBillingClient = BillingClient.newBuilder(mContext).setListener(mPurchaseUpdateListener)
                .enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingStateListener(this));
    }

    public void checkForUpgrade() {
        // An upgraded app shows no ads, so it needs no consent for them.
        if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("HAS_UPGRADE", false)) {
            finalizeInitialization();
        } else {
            checkForConsent();
        }
    }

    public void checkForConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        mConsentInformation = UserMessagingPlatform.getConsentInformation(mContext);
        mConsentInformation.requestConsentInfoUpdate(this, params,
                new ConsentUpdateSuccessListener(this), new ConsentUpdateFailureListener(this));
    }

    public void loadForm() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (mConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
            preferences.edit().putBoolean("IS_IN_EEA", true).apply();
            if (preferences.getBoolean("HAS_USER_GIVEN_CONSENT", false)) {
                initializeAdsEEA();
                finalizeInitialization();
            } else {
                // The accept button stores the consent, initialises the ads and finalises.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Ads and your data")
                        .setMessage("This free version shows ads. Our ad partners may use data from this device to choose them. Please accept to continue.")
                        .setPositiveButton("Accept", new ConsentDialogClickListener(this))
                        .setCancelable(false);
                builder.create().show();
            }
        } else {
            preferences.edit().putBoolean("IS_IN_EEA", false).apply();
            initializeAdsNoEEA();
            finalizeInitialization();
        }
    }

    public void initializeAdsEEA() {
        MobileAds.initialize(mContext, new AdsInitializedListenerEEA(this));
    }

    public void initializeAdsNoEEA() {
        MobileAds.initialize(mContext, new AdsInitializedListenerNoEEA(this));
    }

    public void finalizeInitialization() {
        // StartupTimer opens the main screen when the count-down ends.
        mCountDownTimer = new StartupTimer(this, 1000, 1000);
        mCountDownTimer.start();
    }

    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("HAS_UPGRADE", true).apply();
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgePurchaseResponseListener);
            }
        }
    }
}
