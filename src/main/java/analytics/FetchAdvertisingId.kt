/*
 * Settles on one device id and hands it to analytics. It asks Google Play services for the
 * advertising id and treats any failure as no id. An empty id, or one equal to a decoded string,
 * falls back to a stored UUID or to a newly stored DeviceIds.deviceId. The chosen id goes to
 * Adjust as a hashed partner parameter. When ThinkingTracker is initialised, it also goes to
 * TDAnalytics.login and an Adjust callback parameter. Finally LoginRetryTask is launched on the
 * main dispatcher.
 */
package analytics

import strings.StringDecoder as StringTable
import android.content.Context
import android.text.TextUtils
import app.billing.CryptoUtil
import app.init.LoginRetryTask
import cn.thinkingdata.analytics.TDAnalytics
import com.adjust.sdk.Adjust
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun fetchAdvertisingId(context: Context) {
    var adInfo: AdvertisingIdClient.Info? = null
    try {
        // This call blocks and throws on the main thread, and the generic catch turns that into
        // the no-id path.
        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
    } catch (e: IOException) {
        Logger.debug(Logger.logTag, StringTable.decode("", ""))
    } catch (e: GooglePlayServicesNotAvailableException) {
        Logger.debug(Logger.logTag, StringTable.decode("", ""))
    } catch (e: Exception) {
        Logger.debug(Logger.logTag, StringTable.decode("", "") + e)
    }
    Logger.debug(
        Logger.logTag,
        StringTable.decode("", "") + adInfo?.getId() + StringTable.decode("", "") +
            adInfo?.isLimitAdTrackingEnabled() + StringTable.decode("", "")
    )

    val adId = adInfo?.getId()
    if (TextUtils.isEmpty(adId) || StringTable.decode("", "") == adId) {
        var storedUuid: String? = ""
        val preferences = PrefsManager.getInstance().getPreferences()
        if (preferences != null) {
            // The empty default means an absent key leaves storedUuid empty, which leads to a new
            // id.
            storedUuid = preferences.getString(StringTable.decode("", ""), storedUuid)
        }
        if (!TextUtils.isEmpty(storedUuid) && StringTable.decode("", "") != storedUuid) {
            DeviceIds.savedUuid = storedUuid
        } else {
            val newUuid = DeviceIds.deviceId
            DeviceIds.savedUuid = newUuid
            // Writing the new id back lets a later run find it in preferences.
            PrefsManager.getInstance().put(StringTable.decode("", ""), newUuid)
        }
        Logger.debug(Logger.logTag, StringTable.decode("", "") + DeviceIds.savedUuid + StringTable.decode("", ""))
    } else {
        DeviceIds.savedUuid = adId
        PrefsManager.getInstance().put(StringTable.decode("", ""), adId)
    }
    val savedUuid = DeviceIds.savedUuid
    if (savedUuid != null) {
        // Only a hash of the id is sent to Adjust as the partner parameter.
        Adjust.addGlobalPartnerParameter(StringTable.decode("", ""), CryptoUtil.hashHex(savedUuid))
    }

    if (ThinkingTracker.initialized) {
        val distinctId = DeviceIds.getSavedUuid()

        // An empty saved id skips both the login and the callback parameter.
        if (!TextUtils.isEmpty(distinctId)) {
            TDAnalytics.login(distinctId)
            Adjust.addGlobalCallbackParameter(StringTable.decode("", ""), distinctId)
        }
    }

    // This is a new scope not tied to the caller, so the launch outlives this function and isn't
    // cancelled with the caller.
    CoroutineScope(Dispatchers.Main).launch {
        LoginRetryTask().run()
    }
}
