package com.prilario.obj3dmodelviewer;

import com.google.android.ump.ConsentInformation;

class ConsentUpdateSuccessListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {

    WelcomeActivity welcomeActivity;

    @Override
    public void onConsentInfoUpdateSuccess() {
        welcomeActivity.loadForm();
    }

    ConsentUpdateSuccessListener(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
