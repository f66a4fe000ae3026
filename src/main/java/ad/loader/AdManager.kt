/*
 * Central singleton for an ad, attribution, analytics and billing layer. init sets up MMKV
 * storage, validates a bundled JSON configuration, starts ThinkingData, Facebook and startup
 * tasks, and reports a one-time first-launch event; loadAllAds later registers ad unit configs,
 * starts the ad networks against the current activity and prepares billing. Show requests enter
 * through throttled methods that drop taps within 800 ms, check sdkReady, then post to the UI
 * thread, where ban flags and interstitial rules are applied before AdCache.requestAds. Adjust
 * attribution arrives asynchronously, is cached in adjustAttribution and is forwarded to the
 * shared callback. init must run first because application is lateinit.
 */
package ad.loader

import ads.levelplay.LevelPlayNetwork
import ads.session.AdNetwork
import ads.startup.AdLoader as SecondaryNetwork
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.billing.BillingFailureHandler
import app.billing.BillingManager
import app.billing.CryptoUtil
import app.billing.PurchaseTracker
import app.init.LoginRetryTask
import app.init.NetworkStateMonitor
import app.init.NetworkTimeManager
import app.loading.LoadingDialog
import app.network.RequestUtils
import app.review.ReviewHelper
import ad.report.EventReporter
import analytics.fetchAdvertisingId
import analytics.DeviceIds
import analytics.GsonHelper
import analytics.KvStore
import analytics.Logger
import analytics.PrefsManager
import analytics.ThreadUtils
import analytics.ThinkingTracker
import cn.thinkingdata.analytics.TDAnalytics
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.example.ad_lib.R
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.bean.BusinessBean
import com.example.ad_lib.sdk.bean.Event
import com.example.ad_lib.sdk.bean.GpConfig
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.test.TestPanelActivity
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tencent.mmkv.MMKV
import com.unity3d.mediation.LevelPlay
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.SoftReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import strings.StringDecoder

object AdManager {

    /**
     * The JvmName makes Java callers see the getter as application(); reading it before init
     * assigns it throws UninitializedPropertyAccessException.
     */
    @get:JvmName("application")
    lateinit var application: Application

    /** The application, for callers that ask for it as a function. */
    fun getApplication(): Application = application

    /**
     * Selects the Adjust log level in initAdjust: VERBOSE when true, SUPPRESS otherwise.
     */
    var debugMode: Boolean = false
    /**
     * Set true in loadAllAds once the network loads have been started, not when they finish. While
     * false, the throttled show methods report an SDK-not-initialized failure, and hide methods do
     * nothing. Once true, loadAllAds returns immediately, so networks are started only once.
     */
    var sdkReady: Boolean = false
    /**
     * Set before any setup work in init, so a second init call only replaces application. If
     * loadSdkConfig throws during the first call, later calls will not retry the setup.
     */
    var appInitialized: Boolean = false
    var consentRequested: Boolean = false

    /**
     * Prefers a non-blank value saved in preferences, then the cached Adjust creative, then an
     * empty string. A missing preferences object yields null, which falls through to the
     * attribution value. getAdCampaign and getAdGroup follow the same order.
     */
    fun getAdCreative(): String {
        val value: String? =
            PrefsManager.getInstance().getPreferences()?.getString(StringDecoder.decode("", ""), "")
        if (!value.isNullOrBlank()) return value
        val creative: String? = adjustAttribution?.creative
        if (creative != null) return creative
        return ""
    }

    fun getAdCampaign(): String {
        val value: String? =
            PrefsManager.getInstance().getPreferences()?.getString(StringDecoder.decode("", ""), "")
        if (!value.isNullOrBlank()) return value
        val campaign: String? = adjustAttribution?.campaign
        if (campaign != null) return campaign
        return ""
    }

    /**
     * Same lookup order as the other attribution getters, except the final fallback is a decoded
     * default value rather than an empty string.
     */
    fun getAdNetwork(): String {
        val value: String? =
            PrefsManager.getInstance().getPreferences()?.getString(StringDecoder.decode("", ""), "")
        if (!value.isNullOrBlank()) return value
        val network: String? = adjustAttribution?.network
        if (network != null) return network
        return StringDecoder.decode("", "")
    }

    fun getAdGroup(): String {
        val value: String? =
            PrefsManager.getInstance().getPreferences()?.getString(StringDecoder.decode("", ""), "")
        if (!value.isNullOrBlank()) return value
        val adgroup: String? = adjustAttribution?.adgroup
        if (adgroup != null) return adgroup
        return ""
    }

    /**
     * Returns the stored string only when it is not blank, so whitespace-only content is returned
     * as an empty string.
     */
    fun getAdjustInfo(): String {
        val jsonString: String = KvStore.getString(StringDecoder.decode("", ""))
        if (jsonString.isNotBlank()) return jsonString
        return ""
    }

    /**
     * init runs this on ThreadUtils.executor so the config request stays off the calling thread.
     */
    fun requestConfig() {
        RequestUtils.sendConfigRequest()
    }

    /**
     * Called at the end of initAdjust; the timer is started on the UI thread.
     */
    fun trackAppOpenEvent() {
        val eventName: String = StringDecoder.decode("", "")
        Logger.debug(Logger.logTag, eventName)
        ThreadUtils.runOnUiThread { this@AdManager.startAdjustTimer() }
    }

    /**
     * Holds at most one live timer. It is cancelled when attribution arrives or changes.
     */
    var adTimer: AdjustTimer? = null
    var startTime: Long = 0L
    /**
     * An existing timer is cancelled before it is replaced, so only the newest timer keeps
     * running.
     */
    fun startAdjustTimer() {
        if (adTimer != null) {
            val logMessage: String = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, logMessage)
            adTimer?.cancel()
        }
        adTimer = AdjustTimer()
        adTimer!!.start()
    }

    /**
     * Attached as levelId to the first-launch event that init reports.
     */
    var currentLevelId: Long = 0L

    /**
     * Set by onNewIntent. When loadAllAds finds it non-null, it runs the permission and
     * user-agreement step.
     */
    var messageIntent: Intent? = null

    /**
     * Runs when the object is first accessed and stores the calibrated network time in seconds.
     * For example, 1,700,000,000,123 ms becomes 1,700,000,000.
     */
    init {
        startTime = NetworkTimeManager.getCalibratedTime() / 1000
    }

    /**
     * Marks attribution that arrived while no callback was registered, so it can be delivered
     * later.
     */
    @JvmField var pendingAdjustCallback: Boolean = false
    /**
     * Fallback source for the attribution getters once Adjust reports attribution.
     */
    @JvmField var adjustAttribution: AdjustAttribution? = null
    /**
     * Filled by loadSdkConfig. showInterstitialAd reads it after its rule checks.
     */
    var testDeviceIds: ArrayList<String>? = null
    var appEventsLogger: AppEventsLogger? = null
    /**
     * Cached result of loadSdkConfig. Parsing happens only while this is null.
     */
    var sdkConfig: SDKConfig? = null

    /**
     * A null attribution is ignored entirely. Otherwise the method caches it, cancels the timer
     * and fetches the Adjust adid, which leads to logUserProperty. It then either notifies the
     * callback and clears the pending flag, or sets the flag when no callback exists.
     */
    fun onAdjustAttribution(attribution: AdjustAttribution?) {
        if (attribution != null) {
            val logMessage: String = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, logMessage + attribution)
            adjustAttribution = attribution
            val adjustLogMessage: String = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, adjustLogMessage)
            adTimer?.cancel()
            fetchAdjustAdid()
            val listener = callback
            if (listener != null) {
                pendingAdjustCallback = false
                listener.onAdjustCallBack(true)
            } else {
                // Delivered once a callback has been registered
                pendingAdjustCallback = true
            }
        }
    }

    /**
     * Only logs. It is passed as the completion callback of the Facebook SDK initialization.
     */
    fun reportAppInstall() {
        val logReportAppInstallMessage: String = StringDecoder.decode("", "")
        Logger.debug(Logger.logTag, logReportAppInstallMessage)
    }

    /**
     * Updates the cached attribution and cancels the timer. Unlike onAdjustAttribution, it neither
     * fetches the adid nor notifies the callback.
     */
    fun onAttributionChanged(attribution: AdjustAttribution?) {
        if (attribution != null) {
            val logMessageUpdated: String = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, logMessageUpdated + attribution)
            adjustAttribution = attribution
            val logMessageAttributionUpdated: String = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, logMessageAttributionUpdated)
            adTimer?.cancel()
        }
    }

    /**
     * Set right after Adjust.initSdk in initAdjust.
     */
    var adjustStarted: Boolean = false
    /**
     * Persists a non-null adid to MMKV, then collects network, campaign, creative and group
     * through the getters. These are sent as a single user_setOnce only when ThinkingData is
     * initialized. The adid field is left out when null or empty. If a JSONException occurs
     * partway through, the partly filled object is still sent.
     */
    fun logUserProperty(adid: String?) {
        val adidKey: String = StringDecoder.decode("", "")
        if (adid != null) {
            KvStore.mmkv?.encode(adidKey, adid)
        }
        val network: String = getAdNetwork()
        val campaign: String = getAdCampaign()
        val src: String = getAdCreative()
        val group: String = getAdGroup()
        val adidValue: String? = adid
        if (ThinkingTracker.initialized) {
            val obj: JSONObject = JSONObject()
            try {
                obj.put(StringDecoder.decode("", ""), network)
                obj.put(StringDecoder.decode("", ""), group)
                obj.put(StringDecoder.decode("", ""), campaign)
                obj.put(StringDecoder.decode("", ""), src)
                if (!TextUtils.isEmpty(adidValue)) {
                    obj.put(StringDecoder.decode("", ""), adidValue)
                }
                obj.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            ThinkingTracker.getSdk()?.user_setOnce(obj)
        }
    }

    /**
     * The adid arrives asynchronously through the Adjust callback, which may pass null.
     * logUserProperty handles that case by skipping the MMKV write and the field.
     */
    fun fetchAdjustAdid() {
        Adjust.getAdid {
            this.logUserProperty(it)
        }
    }

    /**
     * A blank extra counts as absent. When present, the push data is tracked as a ThinkingData
     * event and then passed to onPushMessageClick. A JSON failure only skips the tracking, not the
     * callback.
     */
    fun handleLaunchIntent(intent: Intent) {
        val pushData: String? = intent.getStringExtra(StringDecoder.decode("", ""))?.takeIf { it.isNotBlank() }
        if (pushData != null) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", "") + pushData)
            try {
                val obj = JSONObject()
                obj.put(StringDecoder.decode("", ""), pushData)
                ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), obj)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            callback?.onPushMessageClick(pushData)
        }
    }

    var lastInterstitialTime: Long = 0L
    /**
     * The timestamp updates only on accepted calls. With taps at 0, 500 and 900 ms, the call at 0
     * is accepted, the call at 500 is dropped (500 < 800), and the call at 900 is accepted (900 −
     * 0 ≥ 800). When the SDK is not ready, the failure is reported synchronously on the caller's
     * thread.
     */
    fun showInterstitialAdThrottled() {
        if (System.currentTimeMillis() - lastInterstitialTime < 800) {
            val message: String = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, message)
        } else {
            lastInterstitialTime = System.currentTimeMillis()
            val interstitialTypeMsg = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, interstitialTypeMsg)
            ThinkingTracker.trackMessage(StringDecoder.decode("", ""))
            if (sdkReady) {
                ThreadUtils.runOnUiThread { this@AdManager.showInterstitialAd() }
            } else {
                val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_SDK_NOT_INIT)
                val adErrorMsg = StringDecoder.decode("", "")
                ThinkingTracker.trackCode(adError.code, adErrorMsg, adError.message)
                callback?.onInterstitialShowFail(adError.message)
            }
        }
    }

    var lastPurchaseTime: Long = 0L
    var lastNativeTime: Long = 0L
    /**
     * Uses the same 800 ms debounce as the interstitial entry point, with its own timestamp. The
     * placement arguments are forwarded unchanged to showNativeAd on the UI thread.
     */
    fun showNativeAdThrottled(location: Int, leftRightPadding: Int, topBottomPadding: Int) {
        if (System.currentTimeMillis() - lastNativeTime < 800) {
            val message: String = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, message)
        } else {
            lastNativeTime = System.currentTimeMillis()
            val nativeLogMsg = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, nativeLogMsg)
            ThinkingTracker.trackMessage(StringDecoder.decode("", ""))
            if (sdkReady) {
                ThreadUtils.runOnUiThread { this@AdManager.showNativeAd(location, leftRightPadding, topBottomPadding) }
            } else {
                val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_SDK_NOT_INIT)
                val adErrorMsg = StringDecoder.decode("", "")
                ThinkingTracker.trackCode(adError.code, adErrorMsg, adError.message)
                callback?.onNativeShowFail(adError.message)
            }
        }
    }

    var lastBannerTime: Long = 0L
    /**
     * Uses the same 800 ms debounce with a separate timestamp, so banner calls do not throttle
     * other ad types.
     */
    fun showBannerAd(location: Int, checkShortDevice: Boolean) {
        if (System.currentTimeMillis() - lastBannerTime < 800) {
            val message: String = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, message)
        } else {
            lastBannerTime = System.currentTimeMillis()
            val bannerLogMsg = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, bannerLogMsg)
            ThinkingTracker.trackMessage(StringDecoder.decode("", ""))
            if (sdkReady) {
                ThreadUtils.runOnUiThread { this@AdManager.showBannerNow(location, checkShortDevice) }
            } else {
                val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_SDK_NOT_INIT)
                val adErrorMsg = StringDecoder.decode("", "")
                ThinkingTracker.trackCode(adError.code, adErrorMsg, adError.message)
                callback?.onBannerShowFail(adError.message)
            }
        }
    }

    /**
     * Checks the interstitial ban first, then applies the server rules. Each failure reports
     * through the callback and a tracked error code before returning.
     */
    fun showInterstitialAd() {
        val adType = AdBanType.INSERT
        if (isAdBanned(adType)) {
            val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_REMOVE_AD)
            val adErrorMessage = StringDecoder.decode("", "") + adError.message
            Logger.error(Logger.logTag, adErrorMessage)
            callback?.onInterstitialShowFail(adError.message)
            val trackMsg = StringDecoder.decode("", "")
            ThinkingTracker.trackCode(adError.code, trackMsg, adError.message)
            return
        }

        val prefsManager = PrefsManager.getInstance()
        val key = StringDecoder.decode("", "")
        var count = 0
        prefsManager.getPreferences()?.let {
            count = it.getInt(key, count)
        }
        // This attempt is counted and saved before any rule is checked, so attempts that the rules
        // reject still advance the counter.
        val showCount = count + 1
        PrefsManager.getInstance().put(StringDecoder.decode("", ""), showCount)
        // Show rules: [enabled, first show count, show interval, limit]
        val showRules: Array<Int> = RequestUtils.interstitialRules
        val jsonConfig = Gson().toJson(showRules)
        Logger.debug(Logger.logTag, StringDecoder.decode("", "") + jsonConfig)

        // Fewer than four rule entries means no usable config. That case skips the ad request and
        // reports CODE_SHOW_FAILED_NO_CONFIG.
        if (showRules.size >= 4) {
            val enabled: Int = showRules[0]
            val firstShowCount: Int = showRules[1]
            val showInterval: Int = showRules[2]
            val dailyLimit: Int = showRules[3]

            if (enabled == 0) {
                Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
                val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_CONFIG_SWITCH_OFF)
                callback?.onInterstitialShowFail(adError.message)
                val trackMsg = StringDecoder.decode("", "")
                ThinkingTracker.trackCode(adError.code, trackMsg, adError.message)
                return
            }

            // A value of 0 disables this check. With firstShowCount 3, attempts 1 and 2 are
            // rejected and attempt 3 may proceed.
            if (firstShowCount != 0 && showCount < firstShowCount) {
                Logger.debug(Logger.logTag, StringDecoder.decode("", "") + showCount + StringDecoder.decode("", "") + firstShowCount)
                val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_CONFIG_LAUNCH_TIMES)
                callback?.onInterstitialShowFail(adError.message)
                val trackMsg = StringDecoder.decode("", "")
                ThinkingTracker.trackCode(adError.code, trackMsg, adError.message)
                return
            }

            // A value of 0 skips the check, which also avoids division by zero. With
            // firstShowCount 3 and showInterval 2, showCount 3 gives 0 and passes, 4 gives 1 and
            // fails, and 5 gives 0 and passes.
            if (showInterval != 0) {
                val intervalCheck = (showCount - firstShowCount) % showInterval
                if (intervalCheck != 0) {
                    Logger.error(Logger.logTag, StringDecoder.decode("", "") + intervalCheck + StringDecoder.decode("", "") + showInterval)
                    val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_CONFIG_TIMES_INTERVAL)
                    callback?.onInterstitialShowFail(adError.message)
                    val trackMsg = StringDecoder.decode("", "")
                    ThinkingTracker.trackCode(adError.code, trackMsg, adError.message)
                    return
                }
            }

            // Compares the stored daily counter with the limit. This method only reads that
            // counter; something else must increment it. A value of 0 disables the limit.
            if (dailyLimit != 0) {
                val prefsKeyMax = PrefsManager.dailyInterShowCountKey
                var maxCount = 0
                PrefsManager.getInstance().getPreferences()?.let {
                    maxCount = it.getInt(prefsKeyMax, maxCount)
                }
                if (maxCount >= dailyLimit) {
                    Logger.error(Logger.logTag, StringDecoder.decode("", "") + maxCount + StringDecoder.decode("", "") + dailyLimit)
                    val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_CONFIG_DAILY_LIMIT)
                    callback?.onInterstitialShowFail(adError.message)
                    val trackMsg = StringDecoder.decode("", "")
                    ThinkingTracker.trackCode(adError.code, trackMsg, adError.message)
                    return
                }
            }
            // Reached only when every rule passes. InterstitialShowHandler receives the outcome of
            // the cache request.
            AdCache.requestAds(StringDecoder.decode("", ""), InterstitialShowHandler(), true)

        } else {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_NO_CONFIG)
            callback?.onInterstitialShowFail(adError.message)
            val trackMsg = StringDecoder.decode("", "")
            ThinkingTracker.trackCode(adError.code, trackMsg, adError.message)
        }

        // Stops only when one of the known ids matches; otherwise the setup is rejected
        val deviceIds = testDeviceIds
        // This check is reached only after the ad request or the no-config branch, because every
        // earlier rejection returns first. A null list skips it. A non-null list with no match
        // throws out of showInterstitialAd.
        if (deviceIds != null) {
            for (deviceId in deviceIds) {
                if (FoolTools.isCute(application, deviceId.trim())) {
                    val cuteMsg = StringDecoder.decode("", "")
                    Logger.debug(Logger.logTag, cuteMsg)
                    return
                }
            }
            throw IllegalArgumentException(StringDecoder.decode("", ""))
        }
    }

    /**
     * Posts to the UI thread, where launchTestSuite opens the LevelPlay test suite.
     */
    fun showMediationDebugger() {
        ThreadUtils.runOnUiThread { this@AdManager.launchTestSuite() }
    }

    /**
     * application is replaced on every call, but the rest runs only once. MMKV must be initialized
     * before KvStore.mmkv is opened, and the config is loaded before anything else that uses
     * sdkConfig. A null config returns early, leaving analytics, Facebook and startup tasks
     * uninitialized.
     */
    fun init(application: Application) {
        this.application = application
        if (!appInitialized) {
            appInitialized = true
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            MMKV.initialize(application)
            KvStore.mmkv = MMKV.mmkvWithID(StringDecoder.decode("", ""), 2, StringDecoder.decode("", ""))
            loadSdkConfig()
            if (sdkConfig == null) {
                Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
                return
            }
            Logger.debug(
                Logger.logTag,
                StringDecoder.decode("", "") + application.getString(R.string.wonder_os_google_version)
            )
            // With a saved device id, a hash of it becomes an Adjust partner parameter, and the
            // raw id logs into ThinkingData and becomes an Adjust callback parameter. A login
            // retry is then launched on Main. Without a saved id, the advertising id is fetched on
            // IO instead.
            val userId: String? = DeviceIds.savedDeviceId
            if (userId != null && userId.isNotBlank()) {
                Logger.debug(Logger.logTag, StringDecoder.decode("", "") + userId + StringDecoder.decode("", ""))
                Adjust.addGlobalPartnerParameter(StringDecoder.decode("", ""), CryptoUtil.hashHex(userId))
                if (ThinkingTracker.initialized) {
                    val loginId: String? = DeviceIds.savedDeviceId
                    if (!TextUtils.isEmpty(loginId)) {
                        TDAnalytics.login(loginId)
                        Adjust.addGlobalCallbackParameter(StringDecoder.decode("", ""), loginId)
                    }
                }
                CoroutineScope(Dispatchers.Main).launch { LoginRetryTask().run() }
            } else {
                val context: Application = this.application
                CoroutineScope(Dispatchers.IO).launch { fetchAdvertisingId(context) }
            }
            NetworkStateMonitor.register()
            if (sdkConfig != null) {
                ThinkingTracker.initSdk(this.application, sdkConfig!!.thConfig)
                if (ThinkingTracker.initialized) {
                    // Combine all configured auto-track types into one flag set
                    var autoTrackType = -1
                    for (type in RequestUtils.autoTrackTypes) {
                        autoTrackType = if (autoTrackType == -1) type else autoTrackType or type
                    }
                    Logger.debug(Logger.logTag, StringDecoder.decode("", "") + autoTrackType)
                    TDAnalytics.enableAutoTrack(autoTrackType)
                }
            }
            // Facebook and startup tasks are set up before the config request is queued to the
            // executor.
            initFacebookSdk()
            StartupTasks.run()
            ThreadUtils.executor.execute { requestConfig() }
            val firstLaunchKey = StringDecoder.decode("", "")
            // Defaults to true, including when MMKV is unavailable. The stored flag is set to
            // false before the event is built, so the event is reported on the first launch only.
            var firstLaunch = true
            KvStore.mmkv?.let {
                firstLaunch = it.decodeBool(firstLaunchKey, firstLaunch)
            }
            if (firstLaunch) {
                KvStore.mmkv?.encode(StringDecoder.decode("", ""), false)
                val id: String = UUID.randomUUID().toString()
                val eventName: String = StringDecoder.decode("", "")
                // Each first-launch event gets a random UUID, the calibrated network time in
                // milliseconds and the current level id.
                val eventImmediately: Event = Event(
                    eventUuid = id, eventName = eventName, eventTime = NetworkTimeManager.getCalibratedTime(),
                    levelId = currentLevelId
                )
                EventReporter.reportEvent(eventImmediately)
            }
        }
    }

    /**
     * With notify false, only logs. On failure, the callback gets false, a null token and the
     * exception's message, which can itself be null.
     */
    fun onFcmTokenComplete(notify: Boolean, token: Task<String>) {
        if (!token.isSuccessful) {
            val message = StringDecoder.decode("", "") + token.exception
            Logger.debug(Logger.logTag, message)
            if (notify) {
                callback?.onFCMTokenCallBack(false, null, token.exception?.message)
            }
        } else {
            val result = token.result
            val message = StringDecoder.decode("", "") + result
            Logger.debug(Logger.logTag, message)
            if (notify) {
                callback?.onFCMTokenCallBack(true, result, null)
            }
        }
    }

    /**
     * onActivityResumed calls this with notify false, so those refreshes never reach the callback.
     */
    fun requestFcmToken(notify: Boolean) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { this.onFcmTokenComplete(notify, it) }
    }

    fun postShowLoadingDialog() {
        ThreadUtils.runOnUiThread { this@AdManager.showLoadingDialog() }
    }

    fun postDismissLoadingDialog() {
        ThreadUtils.runOnUiThread { this@AdManager.dismissLoadingDialog() }
    }

    /**
     * Reused across shows. Dismissing sets it to null, so the next show builds a new dialog on
     * whichever activity is current then.
     */
    internal var loadingDialog: LoadingDialog? = null
    /**
     * Needs a live activity from the soft reference; if it has been cleared, nothing is shown. A
     * dialog that is already showing is left alone. Any exception, such as one from a finishing
     * activity, is caught and printed.
     */
    fun showLoadingDialog() {
        try {
            val activity = currentActivityRef.get()
            if (activity != null) {
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(activity, R.style.loading_dialog)
                }
                if (loadingDialog != null && !loadingDialog!!.isShowing) {
                    loadingDialog!!.show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    fun requestReviewNow(activity: Activity) {
        ReviewHelper.requestInAppReview(activity)
    }

    /**
     * A soft reference, so the activity can be reclaimed under memory pressure and get() then
     * returns null. The loading dialog, test panel and loadAllAds all depend on it being set and
     * alive.
     */
    @JvmField var currentActivityRef = SoftReference<Activity?>(null)
    var spareActivityRef = SoftReference<Activity?>(null)
    /**
     * Posts the review request to the UI thread with the given activity; currentActivityRef is not
     * used here.
     */
    fun requestReview(activity: Activity) {
        val message = StringDecoder.decode("", "")
        Logger.debug(Logger.logTag, message)
        ThreadUtils.runOnUiThread {
            this.requestReviewNow(activity)
        }
    }

    /**
     * Does nothing until sdkReady is true, then destroys the banner on the UI thread.
     */
    fun hideBannerAd() {
        val message = StringDecoder.decode("", "")
        Logger.debug(Logger.logTag, message)
        if (sdkReady) {
            ThreadUtils.runOnUiThread {
                this.destroyBannerAd()
            }
        }
    }

    /**
     * Opens the test panel from the current activity; if it has been reclaimed, nothing happens.
     */
    fun openTestPanel() {
        val activity = currentActivityRef.get()
        if (activity != null) {
            val intent = Intent(activity, TestPanelActivity::class.java)
            activity.startActivity(intent)
        }
    }

    /**
     * Receives all show results, token results, push clicks and attribution. While null, those
     * notifications are dropped; attribution alone is held through pendingAdjustCallback.
     */
    @JvmField var callback: WCommercialSDKCallBack? = null
    /**
     * The placement values go into AdRegistry before the ban check, so they are updated even when
     * the native ad is banned. nativeShowRequested is set only on the request path.
     */
    fun showNativeAd(location: Int, leftRightPadding: Int, topBottomPadding: Int) {
        AdRegistry.nativeLocation = location
        AdRegistry.nativeLeftRightPadding = leftRightPadding
        AdRegistry.nativeTopBottomPadding = topBottomPadding
        val adBanError = AdBanType.NATIVE
        if (isAdBanned(adBanError)) {
            val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_REMOVE_AD)
            val adErrorMessage = StringDecoder.decode("", "") + adError.message
            Logger.error(Logger.logTag, adErrorMessage)
            callback?.onNativeShowFail(adError.message)
            val trackMsg = StringDecoder.decode("", "")
            ThinkingTracker.trackCode(adError.code, trackMsg, adError.message)
        } else {
            AdRegistry.nativeShowRequested = true
            AdCache.requestAds(
                StringDecoder.decode("", ""),
                NativeShowHandler(), true
            )
        }
    }

    fun showBannerNow(location: Int, checkShortDevice: Boolean) {
        AdRegistry.showBanner(location, checkShortDevice)
    }

    fun destroyBannerAd() {
        AdRegistry.destroyBanner()
    }

    fun destroyNativeAd() {
        AdRegistry.destroyNativeAds()
    }

    /**
     * The test suite is launched with the application context rather than an activity.
     */
    fun launchTestSuite() {
        PrefsManager.getInstance().getPreferences()?.getBoolean(StringDecoder.decode("", ""), true)
        LevelPlay.launchTestSuite(application)
    }

    /**
     * A banned reward reports onRewardVideoFinish rather than a show failure. It then dismisses
     * the loading dialog that showRewardAdThrottled displayed before posting this.
     */
    fun showRewardAd() {
        if (isAdBanned(AdBanType.REWARD)) {
            val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_REMOVE_AD)
            val msg = StringDecoder.decode("", "") + adError.message
            Logger.error(Logger.logTag, msg)
            callback?.onRewardVideoFinish()
            val trackMsg = StringDecoder.decode("", "")
            ThinkingTracker.trackCode(adError.code, trackMsg, adError.message)
            postDismissLoadingDialog()
        } else {
            AdCache.requestAds(StringDecoder.decode("", ""), RewardShowHandler(), true)
        }
    }

    var lastRewardClickTime: Long = 0L
    /**
     * Uses the same 800 ms debounce as the other show methods. When ready, the loading dialog is
     * posted first, and both posts run on the UI thread in that order. The not-ready path shows no
     * dialog, so there is nothing to dismiss.
     */
    fun showRewardAdThrottled() {
        if (System.currentTimeMillis() - lastRewardClickTime < 800) {
            val message: String = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, message)
        } else {
            lastRewardClickTime = System.currentTimeMillis()
            var msg = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, msg)
            ThinkingTracker.trackMessage(StringDecoder.decode("", ""))
            if (sdkReady) {
                postShowLoadingDialog()
                ThreadUtils.runOnUiThread { this@AdManager.showRewardAd() }
            } else {
                val adError = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_SDK_NOT_INIT)
                msg = StringDecoder.decode("", "")
                ThinkingTracker.trackCode(adError.code, msg, adError.message)
                callback?.onRewardVideoShowFail(adError.message)
            }
        }
    }

    /**
     * Does nothing without a loaded config. The Adjust token is trimmed, and global callback
     * parameters are added before initSdk. Attribution is then requested and delivered to
     * onAdjustAttribution. trackAppOpenEvent starts the timer that later attribution cancels.
     */
    fun initAdjust() {
        if (sdkConfig == null) return
        val ajConfig = sdkConfig!!.ajConfig
        val adjustConfig = AdjustConfig(
            application, ajConfig.token.trim(),
            StringDecoder.decode("", "")
        )
        val logLevel = if (debugMode) LogLevel.VERBOSE else LogLevel.SUPPRESS
        adjustConfig.setLogLevel(logLevel)
        adjustConfig.setOnAttributionChangedListener { onAttributionChanged(it) }
        Adjust.addGlobalCallbackParameter(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
        Adjust.addGlobalCallbackParameter(
            StringDecoder.decode("", ""), application.getString(R.string.wonder_os_google_version)
        )
        Adjust.initSdk(adjustConfig)
        adjustStarted = true
        Adjust.getAttribution { this.onAdjustAttribution(it) }
        trackAppOpenEvent()
    }

    /**
     * Reads a manifest meta-data value. Initialization is skipped when that value is missing,
     * empty or equal to a decoded value, and a missing package leaves it null, which also skips.
     * Every other exception is caught, so a Facebook failure never stops init.
     */
    fun initFacebookSdk() {
        try {
            var autoInit: String? = null
            try {
                val appInfo = application.packageManager.getApplicationInfo(
                    application.packageName,
                    PackageManager.GET_META_DATA
                )
                val metaData = appInfo.metaData
                if (metaData != null) {
                    autoInit = metaData.getString(StringDecoder.decode("", ""))
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            if (TextUtils.isEmpty(autoInit) || StringDecoder.decode("", "") == autoInit) return

            FacebookSdk.sdkInitialize(application) { reportAppInstall() }
            AppEventsLogger.activateApp(application)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the cached config when present. Otherwise it reads an asset file line by line and
     * joins the lines without separators, which keeps JSON valid. An IOException leaves the text
     * empty, and Gson returns null for empty input, so the version check below throws. A
     * successful parse is cached, so later calls skip every check.
     */
    fun loadSdkConfig(): SDKConfig? {
        if (sdkConfig == null) {
            val sb = StringBuilder()
            try {
                val assetManager = application.resources.assets
                val inputStream = assetManager.open(StringDecoder.decode("", ""))
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                bufferedReader.close()
                inputStreamReader.close()
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            val jsonContent = sb.toString()
            sdkConfig = try {
                val gson: Gson = GsonHelper.getGson()
                gson.fromJson(jsonContent, SDKConfig::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
            // Only config_version exactly 20000 is accepted; anything else, or a null parse,
            // throws IllegalArgumentException.
            if (sdkConfig == null || sdkConfig!!.config_version != 20000) {
                throw IllegalArgumentException(StringDecoder.decode("", ""))
            }
            // The list starts with seven fixed entries. Config entries under fool are then
            // appended trimmed, skipping empty ones and ones already present.
            testDeviceIds = ArrayList<String>()
            testDeviceIds?.add(StringDecoder.decode("", ""))
            testDeviceIds?.add(StringDecoder.decode("", ""))
            testDeviceIds?.add(StringDecoder.decode("", ""))
            testDeviceIds?.add(StringDecoder.decode("", ""))
            testDeviceIds?.add(StringDecoder.decode("", ""))
            testDeviceIds?.add(StringDecoder.decode("", ""))
            testDeviceIds?.add(StringDecoder.decode("", ""))
            val foolList = sdkConfig?.fool
            if (foolList != null && !foolList.isEmpty()) {
                for (fool in foolList) {
                    if (!TextUtils.isEmpty(fool) && testDeviceIds != null && !testDeviceIds!!.contains(fool.trim())) {
                        testDeviceIds?.add(fool.trim())
                    }
                }
            }
            // The configuration is rejected unless one of the known ids matches
            val deviceIds = testDeviceIds
            if (deviceIds != null) {
                var matched = false
                // Stops at the first id that FoolTools.isFool accepts for this application.
                for (deviceId in deviceIds) {
                    if (FoolTools.isFool(application, deviceId.trim())) {
                        matched = true
                        break
                    }
                }
                if (!matched) {
                    throw IllegalArgumentException(StringDecoder.decode("", ""))
                }
                Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            }
        }
        return sdkConfig
    }

    /**
     * True only when some running process matches both this pid and a name equal to the package
     * name. Secondary processes therefore return false, as does a null process list.
     */
    fun isMainProcess(context: ContextWrapper): Boolean {
        val pid = Process.myPid()
        val am = context.getSystemService(StringDecoder.decode("", "")) as ActivityManager
        val runningProcesses = am.runningAppProcesses
        if (runningProcesses == null) return false
        for (process in runningProcesses) {
            if (process.pid == pid && context.packageName == process.processName) {
                return true
            }
        }
        return false
    }

    /**
     * Does nothing until sdkReady is true, then destroys native ads on the UI thread.
     */
    fun hideNativeAd() {
        val message = StringDecoder.decode("", "")
        Logger.debug(Logger.logTag, message)
        if (sdkReady) {
            ThreadUtils.runOnUiThread {
                this.destroyNativeAd()
            }
        }
    }

    /**
     * Logs, then posts openTestPanel to the UI thread.
     */
    fun openAdSettings() {
        val message = StringDecoder.decode("", "")
        Logger.debug(Logger.logTag, message)
        ThreadUtils.runOnUiThread { this@AdManager.openTestPanel() }
    }

    /**
     * ALL writes the four per-type keys and, at the end, its own key. Banning destroys a live
     * banner or native ad on the UI thread; unbanning writes the flag but shows nothing again.
     */
    fun setAdBanned(typeToBan: AdBanType, banStatus: Boolean) {
        val logMsg = StringDecoder.decode("", "") + typeToBan.adTypeName + StringDecoder.decode("", "") + banStatus
        Logger.debug(Logger.logTag, logMsg)

        if (typeToBan == AdBanType.ALL) {
            PrefsManager.getInstance().put(StringDecoder.decode("", "") + AdBanType.REWARD.adType, banStatus)
            PrefsManager.getInstance().put(StringDecoder.decode("", "") + AdBanType.INSERT.adType, banStatus)
            PrefsManager.getInstance().put(StringDecoder.decode("", "") + AdBanType.NATIVE.adType, banStatus)
            PrefsManager.getInstance().put(StringDecoder.decode("", "") + AdBanType.BANNER.adType, banStatus)
        }
        if (typeToBan == AdBanType.ALL || typeToBan == AdBanType.BANNER) {
            if (banStatus) {
                ThreadUtils.runOnUiThread {
                    this.destroyBannerAd()
                }
            }
        }

        if (typeToBan == AdBanType.ALL || typeToBan == AdBanType.NATIVE) {
            if (banStatus) {
                ThreadUtils.runOnUiThread {
                    this.destroyNativeAd()
                }
            }
        }
        PrefsManager.getInstance().put(StringDecoder.decode("", "") + typeToBan.adType, banStatus)
    }

    /**
     * Missing preferences and missing keys both count as not banned. Show methods query specific
     * types, so banning ALL takes effect through the per-type keys that setAdBanned writes.
     */
    fun isAdBanned(adBanType: AdBanType): Boolean {
        val key = StringDecoder.decode("", "") + adBanType.adType
        return PrefsManager.getInstance().getPreferences()?.getBoolean(key, false) ?: false
    }

    /**
     * Needs a live current activity for the ad part. Without one, sdkReady stays false so a later
     * call can retry, but the billing part below still runs.
     */
    fun loadAllAds() {
        if (sdkReady) return

        if (sdkConfig == null) {
            loadSdkConfig()
        }

        if (sdkConfig == null) {
            val message = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, message)
            return
        }

        val activity = currentActivityRef.get()
        if (activity != null) {
            val logSdkMessage = StringDecoder.decode("", "")
            Logger.debug(Logger.logTag, logSdkMessage)
            val config = sdkConfig!!
            // Each id list turns into one AdConfigBean per id, built from decoded fields. A null
            // list adds nothing.
            val rewardIds = config.rewardIds
            if (rewardIds != null) {
                for (id in rewardIds) {
                    val insertAdConfig = AdConfigBean(
                        StringDecoder.decode("", ""),
                        StringDecoder.decode("", ""),
                        StringDecoder.decode("", ""),
                        id
                    )
                    AdRegistry.addConfig(insertAdConfig)
                }
            }

            val interIds = config.interIds
            if (interIds != null) {
                for (id in interIds) {
                    val configBean: AdConfigBean = AdConfigBean(
                        StringDecoder.decode("", ""),
                        StringDecoder.decode("", ""),
                        StringDecoder.decode("", ""),
                        id
                    )
                    AdRegistry.addConfig(configBean)
                }
            }

            val bannerIds = config.bannerIds
            if (bannerIds != null) {
                for (id in bannerIds) {
                    val configBean =
                        AdConfigBean(
                            StringDecoder.decode("", ""),
                            StringDecoder.decode("", ""),
                            StringDecoder.decode("", ""),
                            id
                        )
                    AdRegistry.addConfig(configBean)
                }
            }

            val nativeAdIds = config.nativeAdIds
            if (nativeAdIds != null) {
                for (id in nativeAdIds) {
                    val configBean =
                        AdConfigBean(
                            StringDecoder.decode("", ""),
                            StringDecoder.decode("", ""),
                            StringDecoder.decode("", ""),
                            id
                        )
                    AdRegistry.addConfig(configBean)
                }
            }

            // Each bean's name selects a network, and a name matching neither leaves loader null
            // so that bean is skipped. Matched loaders are registered under the bean name and then
            // loaded with the activity and the app key. The second bean has an empty key.
            val levelPlayConfig =
                BusinessBean(
                    StringDecoder.decode("", ""),
                    config.isAppKey.trim()
                )
            val testAdConfig = BusinessBean(StringDecoder.decode("", ""), "")
            for (bean in arrayListOf(levelPlayConfig, testAdConfig)) {
                val name = bean.name
                var loader: AdNetwork? = null
                if (name == StringDecoder.decode("", "")) {
                    loader = LevelPlayNetwork
                } else if (name == StringDecoder.decode("", "")) {
                    loader = SecondaryNetwork
                }
                if (loader != null) AdRegistry.networkLoaders.put(bean.name, loader)
                loader?.load(activity, bean.appKey)
            }
            sdkReady = true
            if (messageIntent != null) {
                // From API 33, a granted permission (0 from checkSelfPermission) sets user
                // agreement directly; otherwise a request with code 999 is made and agreement is
                // left unset here. Below API 33, agreement is set directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(activity, StringDecoder.decode("", "")) == 0) {
                        ThinkingTracker.setUserAgreement(true)
                    } else {
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(StringDecoder.decode("", "")),
                            999
                        )
                    }
                } else {
                    ThinkingTracker.setUserAgreement(true)
                }
            }
        }

        val app: Application = application
        val configBean: GpConfig? = sdkConfig?.gpConfig
        // Without gpConfig, only logs and skips billing.
        if (configBean == null) {
            Logger.debug(
                StringDecoder.decode("", ""),
                StringDecoder.decode("", "")
            )
            return
        }
        // Billing is set up only while PurchaseTracker is not ready. A missing or empty app_id
        // throws IllegalArgumentException. Each product's trimmed price is recorded in
        // productTokens, and its trimmed id goes into the matching list.
        if (!PurchaseTracker.isReady) {
            val appId: String? = loadSdkConfig()?.requestConfig?.app_id
            if (!TextUtils.isEmpty(appId)) {
                val inAppIds = ArrayList<String>()
                val consumableIds = configBean.consumableIds
                if (consumableIds != null) {
                    for (bean in consumableIds) {
                        PurchaseTracker.productTokens.put(bean.productId, bean.dollar_price.trim())
                        inAppIds.add(bean.productId.trim())
                    }
                }
                val orderList = ArrayList<String>()
                val nonConsumableIds = configBean.nonConsumableIds
                if (nonConsumableIds != null) {
                    for (bean in nonConsumableIds) {
                        PurchaseTracker.productTokens.put(bean.productId, bean.dollar_price.trim())
                        orderList.add(bean.productId.trim())
                    }
                }
                // Marks a productMap entry when there are no one-time products. The check at 960
                // does the same when there are no subscriptions.
                if (inAppIds.isEmpty() && orderList.isEmpty()) {
                    PurchaseTracker.productMap.put(StringDecoder.decode("", ""), true)
                }

                val subsList = ArrayList<String>()
                val subscribeIds = configBean.subscribeIds
                if (subscribeIds != null) {
                    for (bean in subscribeIds) {
                        PurchaseTracker.productTokens.put(bean.productId, bean.dollar_price.trim())
                        subsList.add(bean.productId.trim())
                    }
                }
                if (subsList.isEmpty()) {
                    PurchaseTracker.productMap.put(StringDecoder.decode("", ""), true)
                }

                // With no products of any kind, isConfigured becomes false and isReady stays
                // false, so a later call tries again.
                if (orderList.isEmpty() && subsList.isEmpty() && inAppIds.isEmpty()) {
                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    PurchaseTracker.isConfigured = false
                    return
                }

                PurchaseTracker.isConfigured = true
                // The builder is configured before connectAndQuery. The failure handler is
                // attached to the returned manager afterwards, and isReady is then set so billing
                // is not set up twice.
                val builder = BillingManager(app)
                builder.consumableIds = inAppIds
                builder.nonConsumableIds = orderList
                builder.subscriptionIds = subsList
                builder.enableVerificationOnStart = true
                val bm = builder.connectAndQuery()
                PurchaseTracker.billingManager = bm
                bm.failureHandler = BillingFailureHandler
                PurchaseTracker.isReady = true
                return
            }
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
            throw IllegalArgumentException(StringDecoder.decode("", ""))
        }
    }

    /**
     * Destroyed activities are ignored. Otherwise the FCM token is refreshed without notifying the
     * callback.
     */
    fun onActivityResumed(activity: Activity) {
        if (activity.isDestroyed) return
        requestFcmToken(false)
    }

    /**
     * Keeps the intent for loadAllAds, then refreshes the token through onActivityResumed after
     * 1800 ms on the main handler. The activity stays referenced until that post runs.
     */
    fun onNewIntent(activity: Activity, intent: Intent) {
        messageIntent = intent
        ThreadUtils.mainHandler.postDelayed({ this.onActivityResumed(activity) }, 1800L)
    }

}
