/*
 * Asks Google's User Messaging Platform for an updated consent status and reports to a stored
 * callback whether ads may be requested. requestConsent stores the callback and starts the update.
 * On success, loadConsentForm shows a form if one is required, and onConsentFormResult reports the
 * outcome. Update or form errors are logged and reported as false. The callback is one shared
 * field, so each requestConsent call replaces the receiver of results from earlier calls.
 */
package app.consent

import ad.loader.AdManager
import ad.loader.ConsentInfoCallback
import analytics.Logger
import android.app.Activity
import strings.StringDecoder
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

object ConsentHelper {

    /**
     * Read by every result path; requestConsent sets it before starting any request.
     */
    private var callback: ConsentInfoCallback? = null

    internal fun requestConsent(activity: Activity, callback: ConsentInfoCallback) {
        this.callback = callback
        // Consent Settings
        val debugSettings = ConsentDebugSettings.Builder(activity)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .addTestDeviceHashedId(StringDecoder.decode("", ""))
            .build()

        // The debug settings ride along with every request; UMP applies the debug geography only
        // on devices registered as test devices.
        val params = ConsentRequestParameters.Builder().setConsentDebugSettings(debugSettings).build()
        // Consent state comes from the application context held by AdManager, while the request
        // and the form use the activity.
        val consentInformation = UserMessagingPlatform.getConsentInformation(AdManager.application)

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            { loadConsentForm(activity, consentInformation) },
            { formError -> logFormError(formError) }
        )

        // This check runs right after the update is started, without waiting for it, so it sees
        // the consent state already stored on the device.
        val cb = this.callback
        if (consentInformation.canRequestAds() && cb != null) {
            cb.onCall(true)
        }
    }

    private fun loadConsentForm(activity: Activity, consentInformation: ConsentInformation) {
        // The listener gets a null error both after the form is dismissed and when no form was
        // needed.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
            onConsentFormResult(consentInformation, formError)
        }
    }

    private fun logFormError(formError: FormError) {
        Logger.debug(
            Logger.logTag,
            StringDecoder.decode("", "") + formError.errorCode + StringDecoder.decode("", "") + formError.message
        )
        // A failed update is reported as false; with no callback stored, the error is only logged.
        callback?.let { it.onCall(false); return }
    }

    private fun onConsentFormResult(consentInformation: ConsentInformation, formError: FormError?) {
        if (formError != null) {
            Logger.debug(
                Logger.logTag,
                StringDecoder.decode("", "") + formError.errorCode + StringDecoder.decode("", "") + formError.message
            )
            callback?.let { it.onCall(false); return }
        } else {
            val cb = callback
            // With no error, true is reported only if consent now allows ad requests; otherwise
            // the callback is not called.
            if (consentInformation.canRequestAds() && cb != null) {
                cb.onCall(true)
            }
        }
    }
}
