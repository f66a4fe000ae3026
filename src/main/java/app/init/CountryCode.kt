/*
 * Picks a country code from the telephony network ISO value, falling back to the default locale's
 * country, and returns null when neither gives one.
 */
package app.init

import strings.StringDecoder
import ad.loader.AdManager
import android.telephony.TelephonyManager
import java.util.Locale

object CountryCode {
    //上次上报的日期
    var lastReportDate = ""

    fun detectCountryCode(): String? {
        val telephonyManager =
            AdManager.application.getSystemService(StringDecoder.decode("", "")) as TelephonyManager
        var code = telephonyManager.networkCountryIso // 2位ISO国家码

        if (code.isNullOrEmpty()) {
            code = Locale.getDefault().country.uppercase() // fallback
        }

        // An empty locale country also ends here as null, so callers never receive an empty
        // string.
        return if (code.isEmpty()) null else code
    }
}
