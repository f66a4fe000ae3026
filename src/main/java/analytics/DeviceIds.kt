/*
 * Supplies device identifiers: the Android settings id and a preferences value, each fetched once
 * into a mutable field and fetched again while that field is null or blank (or empty), plus a
 * per-call id built from a random UUID.
 */
package analytics

import strings.StringDecoder
import ad.loader.AdManager
import ad.loader.TextBuilder
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import kotlin.text.Charsets

object DeviceIds {

    @JvmField
    var savedUuid: String? = null

    var cachedAndroidId: String? = null

    init {
        StringDecoder.decode("", "")
    }

    val androidId: String?
        get() {
            // A blank result is stored, so the settings store is queried again on the next read.
            if (cachedAndroidId == null || cachedAndroidId!!.isBlank()) {
                cachedAndroidId =
                    Settings.Secure.getString(
                        AdManager.getApplication().contentResolver,
                        StringDecoder.decode("", "")
                    )
            }
            return cachedAndroidId
        }

    // Digest of a fresh random UUID, followed by the current time
    val deviceId: String
        get() {
            val uuid = UUID.randomUUID().toString()
            Logger.debug(Logger.logTag, TextBuilder.buildString("","", StringBuilder(),uuid))
            try {
                // Hashes the UUID bytes, formats each digest byte and joins them, then appends a
                // hyphen and the epoch milliseconds, so each call gives a fresh value.
                return MessageDigest.getInstance(StringDecoder.decode("", ""))
                    .digest(uuid.toByteArray(Charsets.UTF_8))
                    .joinToString("") { String.format(StringDecoder.decode("", ""), it) } + "-" + System.currentTimeMillis()
            } catch (e: Exception) {
                // If hashing or formatting throws, the raw UUID takes the hash's place, with the
                // same time suffix.
                return "$uuid-${System.currentTimeMillis()}"
            }
        }

    val savedDeviceId: String?
        get() {
            if (savedUuid == null || savedUuid!!.isEmpty()) {
                val prefsManager = PrefsManager.getInstance()
                val key = StringDecoder.decode("", "")
                val preferences = prefsManager.getPreferences()
                // Without a preferences object this stores an empty string, so the next read
                // retries the lookup.
                savedUuid = if (preferences != null) preferences.getString(key, "") else ""
            }

            return savedUuid
        }

    /** Same as [savedDeviceId]: the saved ad id (or generated id), read from the prefs once. */
    fun getSavedUuid(): String? = savedDeviceId
}
