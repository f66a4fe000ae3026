/*
 * Handles the OkHttp reply of an IP-location lookup and turns it into a yes/no answer on
 * DialogHelper.consentCallback. A 200 reply whose JSON parses, has code 0 and a nonblank country
 * abbreviation saves province and country to PrefsManager and nation and IP to KvStore. It then
 * sends a hash of the country code to Adjust as a global partner parameter and reports whether the
 * province is in DialogHelper.decodedStrings. A non-200 status, an empty body or a rejected reply
 * sends a hash of DialogHelper.getCountryCode's result instead and reports false. A network
 * failure only reports false.
 */
package app.consent

import ad.loader.AdManager
import analytics.GsonHelper
import analytics.KvStore
import analytics.Logger
import analytics.PrefsManager
import app.billing.CryptoUtil
import strings.StringDecoder
import com.adjust.sdk.Adjust
import com.example.ad_lib.sdk.bean.IpInfo
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class IpInfoCallback : Callback {
    /**
     * No partner parameter is set on this path.
     */
    override fun onFailure(call: Call, e: IOException) {
        Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        DialogHelper.consentCallback?.let {
            it.onCall(false)
            return
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (200 == response.code) {
            // bytes() reads the whole body and closes it; a null body goes to the fallback branch
            // further down.
            val bytes = response.body?.bytes()
            if (bytes != null) {
                // Decoded as UTF-8, the default charset of Kotlin's String(ByteArray).
                val dataJson = String(bytes)
                // Malformed JSON becomes null, so it is handled like a rejected reply and does not
                // throw out of the callback.
                val ipInfo = try {
                    val gson = GsonHelper.getGson()
                    gson.fromJson(dataJson, IpInfo::class.java)
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    null
                }
                val msg = StringDecoder.decode("", "") + ipInfo
                Logger.debug(Logger.logTag, msg)
                // For example, a reply with code 1, or with code 0 but a blank abbreviation, takes
                // the else branch and reports false.
                if (ipInfo != null && 0 == ipInfo.code && !ipInfo.data.nation_name_en_abbr.isBlank()) {
                    val data = ipInfo.data
                    val countryCode = data.nation_name_en_abbr
                    PrefsManager.getInstance().put(StringDecoder.decode("", ""), data.province)
                    PrefsManager.getInstance().put(StringDecoder.decode("", ""), countryCode)

                    data.nation?.let { n ->
                        KvStore.mmkv?.encode(StringDecoder.decode("", ""), n)
                    }
                    data.ip_address?.let { i ->
                        KvStore.mmkv?.encode(StringDecoder.decode("", ""), i)
                    }

                    // Lowercasing with Locale.ENGLISH keeps the hash independent of the device
                    // language, where a locale-dependent lowercase could map letters differently.
                    val countryCodeHash = CryptoUtil.hashHex(countryCode.lowercase(Locale.ENGLISH))
                    val logMessage = StringBuilder().append(StringDecoder.decode("", "")).append(countryCode)
                        .append(StringDecoder.decode("", "")).append(countryCodeHash)
                        .append(StringDecoder.decode("", "")).append(data.province).toString()
                    Logger.debug(Logger.logTag, logMessage)

                    // Adjust receives only the hash, not the plain country code.
                    Adjust.addGlobalPartnerParameter(StringDecoder.decode("", ""), countryCodeHash)
                    DialogHelper.consentCallback?.let {
                        // True only when the province text is one of DialogHelper.decodedStrings;
                        // the return leaves onResponse.
                        it.onCall(DialogHelper.decodedStrings.contains(data.province))
                        return
                    }
                } else {
                    // If getCountryCode returns null, no partner parameter is set, but false is
                    // still reported.
                    val cc = DialogHelper.getCountryCode(AdManager.application)
                    cc?.let { c ->
                        val cch = CryptoUtil.hashHex(c)
                        Adjust.addGlobalPartnerParameter(StringDecoder.decode("", ""), cch)
                    }
                    DialogHelper.consentCallback?.let {
                        it.onCall(false)
                        return
                    }
                }
            } else {
                // This path applies the same fallback when the 200 reply has no body.
                val cc = DialogHelper.getCountryCode(AdManager.application)
                cc?.let { c ->
                    val cch = CryptoUtil.hashHex(c)
                    Adjust.addGlobalPartnerParameter(StringDecoder.decode("", ""), cch)
                }
                DialogHelper.consentCallback?.let {
                    it.onCall(false)
                    return
                }
            }
        } else {
            // On this path the body is never read, so it is closed here to release the connection.
            response.close()
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            val cc = DialogHelper.getCountryCode(AdManager.application)
            cc?.let { c ->
                val cch = CryptoUtil.hashHex(c)
                Adjust.addGlobalPartnerParameter(StringDecoder.decode("", ""), cch)
            }
            DialogHelper.consentCallback?.let {
                it.onCall(false)
                return
            }
        }
    }
}
