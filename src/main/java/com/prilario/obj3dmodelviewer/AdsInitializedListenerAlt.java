package com.prilario.obj3dmodelviewer;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class AdsInitializedListenerAlt implements OnInitializationCompleteListener {

    WelcomeActivity welcomeActivity;

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {

    }

    AdsInitializedListenerAlt(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
