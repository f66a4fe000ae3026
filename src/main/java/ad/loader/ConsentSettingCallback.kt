/*
 * Applies the user's consent choice. It passes the choice to LevelPlay as metadata, sets the
 * Facebook ads SDK data processing options and writes a marker to default shared preferences. It
 * then loads all ads and records a flag in PrefsManager.
 */
package ad.loader

import analytics.Logger
import analytics.PrefsManager
import android.preference.PreferenceManager
import androidx.core.content.edit
import strings.StringDecoder
import com.example.ad_lib.sdk.bean.WCallback
import com.facebook.ads.AdSettings
import com.unity3d.mediation.LevelPlay

internal class ConsentSettingCallback : WCallback<Boolean> {
override fun onCall(userAllowed: Boolean) {
Logger.debug(Logger.logTag, StringDecoder.decode("", "") + userAllowed)
LevelPlay.setMetaData(StringDecoder.decode("", ""), userAllowed.toString())
val application = AdManager.getApplication()
val prefs = PreferenceManager.getDefaultSharedPreferences(application)
if (userAllowed) {
// An empty options array sets no limited-data-use option for the Facebook ads SDK.
AdSettings.setDataProcessingOptions(arrayOf<String>())
prefs.edit {
putString(
StringDecoder.decode("", ""),
StringDecoder.decode("", "")
)
}
} else {
val consentMode = StringDecoder.decode("", "")
val discardMode = StringDecoder.decode("", "")
val countryKey = StringDecoder.decode("", "")
// A null preferences object or a missing key yields the default rather than null.
val country1 = PrefsManager.getInstance().getPreferences()?.getString(countryKey, "") ?: ""
// The stored country value selects the third option. The first matching branch wins, and any value
// not listed takes the else result.
val stringArray = when (country1) {
StringDecoder.decode("", "") -> StringDecoder.decode("", "")
StringDecoder.decode("", "") -> StringDecoder.decode("", "")
StringDecoder.decode("", "") -> StringDecoder.decode("", "")
StringDecoder.decode("", "") -> StringDecoder.decode("", "")
StringDecoder.decode("", "") -> StringDecoder.decode("", "")
StringDecoder.decode("", "") -> StringDecoder.decode("", "")
StringDecoder.decode("", "") -> StringDecoder.decode("", "")
else -> StringDecoder.decode("", "")
}
// Three options are passed: the two decoded modes and the value selected by country.
AdSettings.setDataProcessingOptions(arrayOf(consentMode, discardMode, stringArray))
prefs.edit {
putString(
StringDecoder.decode("", ""),
StringDecoder.decode("", "")
)
}
}
// Ads load in both branches, after the options above are set. The PrefsManager flag is written
// only after loading starts.
AdManager.loadAllAds()
PrefsManager.getInstance().put(StringDecoder.decode("", ""), true)
}
}
