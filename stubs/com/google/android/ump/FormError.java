// Stand-in for Google's User Messaging Platform (consent) SDK, which no registry serves: no server is reached.
package com.google.android.ump;

public class FormError {

    private final int mErrorCode;
    private final String mMessage;

    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }
}
