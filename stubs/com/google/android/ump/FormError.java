// Stand-in for Google's User Messaging Platform (consent) SDK, which no registry serves: no server is reached.
package com.google.android.ump;

public class FormError {

    public FormError(int errorCode, String message) {
    }
}
