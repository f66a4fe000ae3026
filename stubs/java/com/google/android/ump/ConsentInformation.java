// Stand-in for Google's User Messaging Platform ConsentInformation (com.google.android.ump), which no registry here serves.
// Written from its caller in this project (app/consent/ConsentHelper.kt), not from the maker's code.
// Plain: the update always succeeds, and consent is required under the EEA debug geography only.
package com.google.android.ump;

import android.app.Activity;

/** The app's consent state: whether consent is required, whether it was given, and so whether ads may be requested. */
public final class ConsentInformation {

    /** Called when the consent information was updated. */
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /** Called when the consent information could not be updated. */
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private boolean updated;
    private boolean consentRequired;
    private boolean consentObtained;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        ConsentDebugSettings debugSettings = params.consentDebugSettings;
        synchronized (this) {
            // Consent counts as required only under the EEA debug geography, and the update never
            // fails, unlike the real library, which asks its server and can call the failure
            // listener.
            consentRequired = debugSettings != null
                    && debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            updated = true;
        }
        onSuccess.onConsentInfoUpdateSuccess();
    }

    /** True once updated, when consent is not required or has been given. */
    public synchronized boolean canRequestAds() {
        return updated && (!consentRequired || consentObtained);
    }

    /** Whether the consent form must be shown now. */
    synchronized boolean isFormRequired() {
        return updated && consentRequired && !consentObtained;
    }

    synchronized void recordConsent() {
        consentObtained = true;
    }
}
