// Stand-in for the Google Mobile Ads SDK, which no registry serves: no ad network is reached.
// Every load succeeds, on the main thread after the call returns; show() reports the ad as shown
// and then as dismissed at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {

    private FullScreenContentCallback mFullScreenContentCallback;

    private InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mFullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        if (mFullScreenContentCallback != null) {
            mFullScreenContentCallback.onAdShowedFullScreenContent();
            mFullScreenContentCallback.onAdDismissedFullScreenContent();
        }
    }
}
