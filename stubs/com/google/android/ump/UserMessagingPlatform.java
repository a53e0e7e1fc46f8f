// Stand-in for Google's User Messaging Platform (consent) SDK, which no registry serves: no server is reached.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {

    private static final ConsentInformation sConsentInformation = new ConsentInformation();

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return sConsentInformation;
    }
}
