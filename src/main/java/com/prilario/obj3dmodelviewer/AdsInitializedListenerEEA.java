/*
 * Initialization-complete listener for the Google Mobile Ads SDK; it keeps the WelcomeActivity
 * passed to its constructor in a package-visible field and does not read the status.
 */
package com.prilario.obj3dmodelviewer;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class AdsInitializedListenerEEA implements OnInitializationCompleteListener {

    WelcomeActivity welcomeActivity;

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {

    }

    AdsInitializedListenerEEA(WelcomeActivity welcomeActivity) {
        this.welcomeActivity = welcomeActivity;
    }
}
