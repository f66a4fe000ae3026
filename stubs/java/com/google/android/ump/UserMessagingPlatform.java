// Stand-in for Google's User Messaging Platform entry (com.google.android.ump), which no registry here serves.
// Written from its caller in this project (app/consent/ConsentHelper.kt), not from the maker's code.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

/** Entry to the app's consent information and consent form. */
public final class UserMessagingPlatform {

    /** Called when the consent form was dismissed (or not needed); the error is null on success. */
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private static final ConsentInformation consentInformation = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    /** Shows the form where consent is required, which records the consent, then calls back with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        // No form is shown here; consent is recorded at once, whereas the real library shows a
        // form the user may decline.
        if (consentInformation.isFormRequired()) {
            consentInformation.recordConsent();
        }
        listener.onConsentFormDismissed(null);
    }
}
