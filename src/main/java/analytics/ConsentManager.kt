/*
 * Reads the stored consent flag. A missing preferences object and a missing key both give false.
 */
package analytics

import strings.StringDecoder

/**
 * Reads back the consent state that the consent step stored through [PrefsManager].
 */
object ConsentManager {

    /** Whether the user's consent choice has been stored (false until the consent step has run). */
    fun checkConsentPreference(): Boolean {
        return PrefsManager.getInstance().getPreferences()?.getBoolean(StringDecoder.decode("", ""), false) ?: false
    }
}
