package com.prilario.obj3dmodelviewer;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class AdsInitializedListener implements OnInitializationCompleteListener {

    WelcomeActivity welcomeActivity;

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {

    }

    AdsInitializedListener(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
