package com.prilario.obj3dmodelviewer;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

class ConsentDialogClickListener implements DialogInterface.OnClickListener {

    WelcomeActivity welcomeActivity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PreferenceManager.getDefaultSharedPreferences(welcomeActivity.mContext).edit().putBoolean("HAS_USER_GIVEN_CONSENT", true)
                .apply();
        welcomeActivity.initializeAdsEEA();
        welcomeActivity.finalizeInitialization();
    }

    ConsentDialogClickListener(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
