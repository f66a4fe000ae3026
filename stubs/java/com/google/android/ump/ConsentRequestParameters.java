// Stand-in for Google's User Messaging Platform ConsentRequestParameters (com.google.android.ump), which no registry here serves.
// Written from its caller in this project (app/consent/ConsentHelper.kt), not from the maker's code.
package com.google.android.ump;

/** Parameters of a consent information update; may carry debug settings. */
public final class ConsentRequestParameters {

    final ConsentDebugSettings consentDebugSettings;

    private ConsentRequestParameters(ConsentDebugSettings consentDebugSettings) {
        this.consentDebugSettings = consentDebugSettings;
    }

    /** Builds [ConsentRequestParameters]. */
    public static final class Builder {
        private ConsentDebugSettings consentDebugSettings;

        public Builder setConsentDebugSettings(ConsentDebugSettings consentDebugSettings) {
            this.consentDebugSettings = consentDebugSettings;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(consentDebugSettings);
        }
    }
}
