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
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun AdIdFetchCoroutine(context: Context, adIdRef: Ref.ObjectRef<String?>) {
    var adInfo: AdvertisingIdClient.Info? = null
    try {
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

    adIdRef.element = adInfo?.getId()
    if (TextUtils.isEmpty(adIdRef.element) || StringTable.decode("", "") == adIdRef.element) {
        var storedUuid: String? = ""
        val preferences = PrefsManager.getInstance().getPreferences()
        if (preferences != null) {
            storedUuid = preferences.getString(StringTable.decode("", ""), storedUuid)
        }
        if (!TextUtils.isEmpty(storedUuid) && StringTable.decode("", "") != storedUuid) {
            DeviceIds.savedUuid = storedUuid
        } else {
            val newUuid = DeviceIds.deviceId
            DeviceIds.savedUuid = newUuid
            PrefsManager.getInstance().put(StringTable.decode("", ""), newUuid)
        }
        Logger.debug(Logger.logTag, StringTable.decode("", "") + DeviceIds.savedUuid + StringTable.decode("", ""))
    } else {
        DeviceIds.savedUuid = adIdRef.element
        PrefsManager.getInstance().put(StringTable.decode("", ""), adIdRef.element)
    }
    val savedUuid = DeviceIds.savedUuid
    if (savedUuid != null) {
        Adjust.addGlobalPartnerParameter(StringTable.decode("", ""), CryptoUtil.hashHex(savedUuid))
    }

    if (ThinkingTracker.initialized) {
        val distinctId = DeviceIds.getSavedUuid()

        if (!TextUtils.isEmpty(distinctId)) {
            TDAnalytics.login(distinctId)
            Adjust.addGlobalCallbackParameter(StringTable.decode("", ""), distinctId)
        }
    }

    CoroutineScope(Dispatchers.Main).launch {
        LoginRetryTask().run()
    }
}
