// Stand-in for Google's User Messaging Platform (consent) SDK, which no registry serves: no server is reached.
// Every update succeeds with consent not required, on the main thread after the call returns,
// unless a test's own call to setUpdateAnswer sets another status or a failure.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public static final class ConsentStatus {
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static int sAnswerStatus = ConsentStatus.NOT_REQUIRED;
    private static FormError sAnswerError;

    // Unknown (0) until an update succeeds.
    private int mConsentStatus = 0;

    ConsentInformation() {}

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sAnswerError != null) {
                failureListener.onConsentInfoUpdateFailure(sAnswerError);
            } else {
                mConsentStatus = sAnswerStatus;
                successListener.onConsentInfoUpdateSuccess();
            }
        });
    }

    public int getConsentStatus() {
        return mConsentStatus;
    }

    /**
     * For tests only: later updates succeed with this status, or fail with formError when it is
     * not null. (ConsentStatus.NOT_REQUIRED, null) is the default answer.
     */
    public static void setUpdateAnswer(int consentStatus, FormError formError) {
        sAnswerStatus = consentStatus;
        sAnswerError = formError;
    }
}
