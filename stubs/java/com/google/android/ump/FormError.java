// Stand-in for Google's User Messaging Platform FormError (com.google.android.ump), which no registry here serves.
// Written from its caller in this project (app/consent/ConsentHelper.kt), not from the maker's code.
package com.google.android.ump;

/** An error of a consent update or form: a code and a message. */
public final class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
