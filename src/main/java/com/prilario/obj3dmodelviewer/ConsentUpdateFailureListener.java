package com.prilario.obj3dmodelviewer;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

class ConsentUpdateFailureListener implements ConsentInformation.OnConsentInfoUpdateFailureListener {

    WelcomeActivity welcomeActivity;

    @Override
    public void onConsentInfoUpdateFailure(FormError formError) {
        // Fall back to the consent stored earlier, if there is one.
        if (PreferenceManager.getDefaultSharedPreferences(welcomeActivity.mContext).getBoolean("HAS_USER_GIVEN_CONSENT", false)) {
            if (PreferenceManager.getDefaultSharedPreferences(welcomeActivity.mContext).getBoolean("IS_IN_EEA", false)) {
                welcomeActivity.initializeAdsEEA();
            } else {
                welcomeActivity.initializeAdsNoEEA();
            }
            welcomeActivity.finalizeInitialization();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(welcomeActivity.mContext);
            builder.setMessage("Please restart the app and connect to the internet to allow app initialization. This only has to be done once.");
            builder.create().show();
        }
    }

    ConsentUpdateFailureListener(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
