/*
 * Wraps a ThinkingData analytics SDK instance as a process-wide singleton and turns ad, purchase,
 * consent and diagnostic outcomes into tracked events. initSdk configures the SDK from a
 * ThinkingConfig, links its distinct id and any saved uuid to Adjust global callback parameters,
 * and starts Adjust whether or not setup succeeded. getSdk lazily calls initSdk with the config
 * loaded through AdManager. Each track method builds a JSONObject of properties and sends it
 * through getSdk; most return early unless initialized, two are gated on trackingEnabled instead,
 * and trackRevenue also reports an Event through EventReporter.
 */
package analytics

import strings.StringDecoder.decode
import ad.loader.AdManager
import ad.loader.ArgumentChecks
import ad.loader.TextBuilder
import ad.report.EventReporter
import app.billing.PurchaseTracker
import app.init.NetworkStateMonitor
import app.init.NetworkTimeManager
import app.network.RequestUtils
import android.content.Context
import android.content.ContextWrapper
import android.text.TextUtils
import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import com.adjust.sdk.Adjust
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.Event
import com.example.ad_lib.sdk.bean.ThinkingConfig
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object ThinkingTracker {
    /**
     * Set only by initSdk, from the SDK's instance map keyed by the config name; callers should
     * read it through getSdk, which hides it while initialized is false.
     */
    @JvmField
    var sdkInstance: ThinkingAnalyticsSDK? = null
    /**
     * Becomes true only after initSdk passes its app_id and server_url check, and most track
     * methods return early while it is false.
     */
    @JvmField
    var initialized = false
    /**
     * Gates only trackMessage and trackCode, and nothing in this object assigns it.
     */
    @JvmField
    var trackingEnabled = false
    @JvmField
    var logEnabled = false

    /**
     * Installed as the dynamic super properties supplier, so every event carries the current
     * default time zone's short name and the commercial SDK version; a JSONException leaves only
     * the keys put before it.
     */
    @JvmStatic
    fun buildCommonProperties(context: Context): JSONObject {
        val properties = JSONObject()
        try {
            properties.put(decode("", ""), TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT))
            properties.put(decode("", ""), WCommercialSDK.getSDKVersionName(context))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return properties
    }

    /**
     * Returns null until initialization has succeeded. If the loaded config or its thConfig is
     * null, nothing is initialised and null comes back. Exceptions from loading are printed and
     * swallowed, and because sdkInstance stays null after a failed initSdk, every later call
     * retries initialisation, including initAdjust.
     */
    @JvmStatic
    fun getSdk(): ThinkingAnalyticsSDK? {
        // Lazily initialise from the SDK config, preferring the current activity over the application
        if (sdkInstance == null) {
            try {
                val config = AdManager.loadSdkConfig()
                if (config != null) {
                    val thinkingConfig = config.thConfig
                    if (thinkingConfig != null) {
                        val activity = AdManager.currentActivityRef.get()
                        if (activity != null) {
                            initSdk(activity, thinkingConfig)
                        } else if (AdManager.application != null) {
                            initSdk(AdManager.getApplication(), thinkingConfig)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return if (!initialized) {
            null
        } else {
            sdkInstance
        }
    }

    @JvmStatic
    fun initSdk(context: ContextWrapper, config: ThinkingConfig?) {
        // The emptiness checks run on the untrimmed values. The failure branch still calls
        // initAdjust, so Adjust starts even without analytics.
        if (config == null || TextUtils.isEmpty(config.app_id) || TextUtils.isEmpty(config.server_url)) {
            initialized = false
            Logger.debug(Logger.logTag, decode("", ""))
            AdManager.initAdjust()
            return
        }

        initialized = true
        val tdConfig = TDConfig.getInstance(context, config.app_id.trim(), config.server_url.trim())
        tdConfig.setDefaultTimeZone(TimeZone.getTimeZone(decode("", "")))
        tdConfig.setMode(TDConfig.ModeEnum.NORMAL)
        TDAnalytics.init(tdConfig)
        // The instance is fetched by the config's name from the SDK's instance map, after init has
        // registered it.
        sdkInstance = TDAnalytics.sInstances[tdConfig.name]
        Logger.debug(Logger.logTag, decode("", ""))

        if (initialized) {
            // SDK logging follows the app debug mode or a remote switch equal to 1.
            TDAnalytics.enableLog(AdManager.debugMode || RequestUtils.tdLogSwitch == 1)
        }

        // Adding the distinct id before initAdjust means Adjust callbacks carry it from the start.
        Adjust.addGlobalCallbackParameter(decode("", ""), TDAnalytics.getDistinctId())
        AdManager.initAdjust()

        if (initialized) {
            // A non-empty saved uuid becomes the login account id and a second Adjust callback
            // parameter; unlike the distinct id, this is added after initAdjust.
            val uuid = DeviceIds.getSavedUuid()
            if (!TextUtils.isEmpty(uuid)) {
                TDAnalytics.login(uuid)
                Adjust.addGlobalCallbackParameter(decode("", ""), uuid)
            }
        }

        // The application context is captured so the supplier lambda does not keep the passed
        // activity alive, and the lambda rebuilds the properties for each event.
        val appContext = context.applicationContext
        TDAnalytics.setDynamicSuperProperties {
            buildCommonProperties(appContext)
        }
    }

    @JvmStatic
    fun trackAdEvent(event: String?, success: Boolean, detailed: Boolean, adId: String, code: Int, message: String?) {
        ArgumentChecks.checkArgs(adId, TextBuilder.build("", "", event, "", ""), "", "", message)
        if (!initialized) return

        val properties = JSONObject()
        try {
            properties.put(decode("", ""), event)
            properties.put(decode("", ""), success)
            properties.put(decode("", ""), adId)
            properties.put(decode("", ""), detailed)
            if (!detailed) {
                properties.put(decode("", ""), code)
                properties.put(decode("", ""), message)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val sdk = getSdk()
        sdk?.track(decode("", ""), properties)
    }

    @JvmStatic
    fun trackRevenue(orderId: String, productId: String, productName: String, productType: Int, amount: Double, currency: String, orderPId: String) {
        ArgumentChecks.checkArgs(productId, TextBuilder.build("", "", orderId, "", ""), "", "", productName)
        if (!initialized) return
        try {
            val properties = JSONObject()
            properties.put(decode("", ""), orderId)
            properties.put(decode("", ""), productId)
            properties.put(decode("", ""), productName)
            properties.put(decode("", ""), productType)
            properties.put(decode("", ""), amount * 1000)
            properties.put(decode("", ""), currency)
            properties.put(decode("", ""), orderPId)

            // Price of the product: request cache first, then the purchase tracker
            val priceMap = PurchaseTracker.productTokens
            val productsMap = RequestUtils.cache
            // RequestUtils.cache is consulted before PurchaseTracker.productTokens. The string is
            // parsed with BigDecimal and rounded half-up to 2 places, so "1.005" gives 1.01; a
            // missing or null entry gives 0.0. A non-numeric string throws NumberFormatException,
            // caught below, and neither the event nor the Event report is sent.
            var productUsd = 0.0
            if (productsMap.containsKey(productId)) {
                val s = productsMap[productId]
                productUsd = if (s == null) 0.0 else BigDecimal(s).setScale(2, RoundingMode.HALF_UP).toDouble()
            } else if (priceMap.containsKey(productId)) {
                val s = priceMap[productId]
                productUsd = if (s == null) 0.0 else BigDecimal(s).setScale(2, RoundingMode.HALF_UP).toDouble()
            }
            // The tracked property is a Float, but the Event gets the Double.
            properties.put(decode("", ""), productUsd.toFloat())

            val sdkInst = getSdk()
            sdkInst?.track(decode("", ""), properties)

            // productType 1 and 2 each map to a name, and any other value maps to a third.
            val productTypeName = when (productType) {
                1 -> decode("", "")
                2 -> decode("", "")
                else -> decode("", "")
            }

            // Each Event gets a fresh random id and the network-calibrated timestamp.
            val eventId = UUID.randomUUID().toString()
            val isTimeCalibrated = NetworkTimeManager.timeCalibrated
            val timestamp = NetworkTimeManager.getCalibratedTime()
            val startTime = AdManager.currentLevelId

            val info = Event(
                0,
                eventId,
                decode("", ""),
                timestamp,
                null,
                startTime,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                orderId,
                orderPId,
                productTypeName,
                productId,
                productName,
                productUsd,
                amount,
                currency,
                null,
                null,
                null,
                null,
                null
            )

            // Runs after track whether or not getSdk returned an instance; only an exception
            // earlier in the block skips it.
            EventReporter.reportEvent(info)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun setUserAgreement(agreed: Boolean) {
        val properties = JSONObject()
        val hasAgreed = PrefsManager.getInstance().getPreferences()?.getInt(decode("", ""), -1) ?: -1
        if (hasAgreed == -1 || hasAgreed != (if (agreed) 1 else 0)) {
            PrefsManager.getInstance().put(decode("", ""), if (agreed) 1 else 0)
            properties.put(decode("", ""), agreed)
            val sdkInst = getSdk()
            sdkInst?.user_set(properties)
        }
    }

    @JvmStatic
    fun trackMessage(message: String) {
        if (!trackingEnabled) return
        try {
            val properties = JSONObject()
            properties.put(decode("", ""), message)
            val sdkInst = getSdk()
            sdkInst?.track(decode("", ""), properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun trackFlag(flag: Boolean, scene: String) {
        if (!initialized) return
        val properties = JSONObject()
        try {
            properties.put(decode("", ""), scene)
            properties.put(decode("", ""), flag)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val sdkInst = getSdk()
        sdkInst?.track(decode("", ""), properties)
    }

    @JvmStatic
    fun trackFlagWithExtra(flag: Boolean, scene: String?, extra: String) {
        if (!initialized) return
        val properties = JSONObject()
        try {
            properties.put(decode("", ""), scene)
            properties.put(decode("", ""), flag)
            properties.put(decode("", ""), extra)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val sdkInst = getSdk()
        sdkInst?.track(decode("", ""), properties)
    }

    /**
     * @param code success 为 false 时有值
     * @param message success 为 false 时有值
     */
    @JvmStatic
    fun trackWithResult(code: Int, scene: String?, message: String, success: Boolean) {
        // Follows the same rule as trackAdEvent: code and message are included only when success
        // is false.
        if (!initialized) return
        val properties = JSONObject()
        try {
            properties.put(decode("", ""), scene)
            properties.put(decode("", ""), success)
            if (!success) {
                properties.put(decode("", ""), code)
                properties.put(decode("", ""), message)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val sdkInst = getSdk()
        sdkInst?.track(decode("", ""), properties)
    }

    @JvmStatic
    fun trackCode(code: Int, scene: String?, message: String) {
        if (!trackingEnabled) return
        try {
            val properties = JSONObject()
            properties.put(decode("", ""), scene)
            properties.put(decode("", ""), code)
            properties.put(decode("", ""), message)
            val sdkInst = getSdk()
            sdkInst?.track(decode("", ""), properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun trackDetailed(code: Int, scene: String?, message: String, success: Boolean) {
        try {
            val properties = JSONObject()
            properties.put(decode("", ""), scene)
            properties.put(decode("", ""), success)
            properties.put(decode("", ""), code)
            properties.put(decode("", ""), message)
            properties.put(decode("", ""), ConsentManager.checkConsentPreference())
            properties.put(decode("", ""), if (NetworkStateMonitor.networkAvailable.value == true) decode("", "") else decode("", ""))
            val sdkInst = getSdk()
            sdkInst?.track(decode("", ""), properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
