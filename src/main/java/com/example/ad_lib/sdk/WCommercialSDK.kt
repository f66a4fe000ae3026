/*
 * Gives the host app a single entry point for ads, billing, vibration, attribution data and level
 * analytics, and passes nearly every call on to the AdManager, PurchaseTracker, RequestUtils,
 * VibrationHelper and EventReporter singletons. Process and initialization state lives in
 * AdManager: init stores the application and initializes only in the main process, and
 * registerSDKCallBack stores the activity and callback only after that initialization has set
 * appInitialized. Purchase and subscribe share one click-debounce timestamp and report failures
 * through the registered callback. setLevelStart records a start time in seconds, and setLevelWin
 * and setLevelLose subtract it to report how long the level took.
 */
package com.example.ad_lib.sdk

import app.init.NetworkStateMonitor
import app.init.NetworkTimeManager

import strings.StringDecoder as StringTable

import ad.loader.StringAppender
import ad.loader.BmsConfigCallback
import ad.loader.AdManager
import ad.loader.TextBuilder
import ad.loader.TextAppender

import ad.report.EventReporter

import app.billing.PurchaseTracker

import app.network.RequestUtils

import analytics.ScreenUtils
import analytics.DeviceIds
import analytics.Logger
import analytics.PrefsManager
import analytics.VibrationHelper
import analytics.ThinkingTracker
import analytics.GsonHelper

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.VibrationEffect

import com.adjust.sdk.AdjustEvent
import com.example.ad_lib.R
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.Event
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

import java.lang.ref.SoftReference
import java.util.UUID

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object WCommercialSDK {

    /**
     * Initialize the SDK; only runs in the main process.
     *
     * @param application The Application instance used for initialization.
     */
    fun init(application: Application) {
        // The application is stored before the main-process check, so AdManager.application is set
        // in every process, while AdManager.init runs only in the main one.
        AdManager.application = application
        if (AdManager.isMainProcess(application)) {
            AdManager.init(application)
        }
    }

    /**
     * Initialize the SDK; only runs in the main process.
     *
     * @param application The Application instance used for initialization.
     * @param isTrackCrash Not used.
     */
    fun init(application: Application, isTrackCrash: Boolean) {
        // Follows exactly the same path as the single-argument init; the extra flag changes
        // nothing here.
        AdManager.application = application
        if (AdManager.isMainProcess(application)) {
            AdManager.init(application)
        }
    }


    fun setOpenLog(isOpenLog: Boolean) {
        // Writes the flag straight into AdManager.debugMode and touches no other state.
        AdManager.debugMode = isOpenLog
    }

    /**
     * register SDK callback
     *
     * @param activity
     * @param adCallBack SDK callback
     */
    fun registerSDKCallBack(activity: Activity, adCallBack: WCommercialSDKCallBack) {
        // The activity is stored before any check, so calls from other processes or made before
        // initialization still replace the held activity. The SoftReference does not keep the
        // activity from being collected.
        AdManager.currentActivityRef = SoftReference(activity)
        if (AdManager.isMainProcess(activity)) {
            // Before initialization completes, the callback is not stored and nothing is replayed,
            // so the host must register again once initialization has finished.
            if (!AdManager.appInitialized) {
                Logger.debug(Logger.logTag, StringTable.decode("", ""))
                return
            }
            Logger.debug(Logger.logTag, StringTable.decode("", ""))
            AdManager.currentActivityRef = SoftReference(activity)
            AdManager.callback = adCallBack
            // The event logger is created only when the Facebook SDK is already initialized;
            // otherwise appEventsLogger keeps its earlier value, and setLevelWin skips Meta events
            // while it is null.
            if (FacebookSdk.isInitialized()) {
                AdManager.appEventsLogger = AppEventsLogger.newLogger(activity)
            }
            // An attribution result flagged as pending before any callback existed is delivered
            // here once. The flag is cleared before the call, so a later registration does not
            // deliver it again.
            if (AdManager.pendingAdjustCallback) {
                AdManager.pendingAdjustCallback = false
                AdManager.callback?.onAdjustCallBack(true)
            }
            // Each registration creates a fresh BooleanRef and a new BmsConfigCallback, replacing
            // any configCallback left by an earlier registration.
            val ref = Ref.BooleanRef()
            RequestUtils.configCallback = BmsConfigCallback(ref)
            // Deliver the online config result right away if it is already known
            val onlineConfig = RequestUtils.onlineConfig
            // A null config and an empty config are treated alike. When the config is neither
            // present nor marked failed, no call is made here.
            if (!onlineConfig.isNullOrEmpty()) {
                RequestUtils.configCallback?.onCall(true)
            } else if (RequestUtils.configFailed) {
                RequestUtils.configCallback?.onCall(false)
            }
            // Every successful registration hands the activity's launch intent to
            // AdManager.handleLaunchIntent, the same handler onNewIntent uses for later intents.
            AdManager.handleLaunchIntent(activity.intent)
            return
        }
        // Reached only when the activity is outside the main process.
        Logger.debug(Logger.logTag, StringTable.decode("", ""))
    }

    /**
     * Returns string: install source of app
     *
     */
    fun getCreative(): String {
        // This getter and the three attribution getters after it return whatever AdManager holds,
        // with no initialization check (getGaId, by contrast, has one).
        return AdManager.getAdCreative()
    }

    fun getCampaign(): String {
        return AdManager.getAdCampaign()
    }

    fun getNetwork(): String {
        return AdManager.getAdNetwork()
    }


    fun getAdgroup(): String {
        return AdManager.getAdGroup()
    }

    /**
     * Used for testing
     *
     */
    fun showISMediationDebugger() {
        AdManager.showMediationDebugger()
    }

    // 显示banner广告
    fun showBannerAd() {
        // Location 0 and isCheckShortDevice false are the defaults that the shorter overloads fill
        // in before calling the same AdManager.showBannerAd.
        AdManager.showBannerAd(0, false)
    }

    /**
     * show banner ad
     *
     * @param location banner location
     */

    fun showBannerAd(location: Int) {
        AdManager.showBannerAd(location, false)
    }


    /**
     * Show Banner AD
     * @param isCheckShortDevice whether to check for a short device
     */
    fun showBannerAd(isCheckShortDevice: Boolean) {
        AdManager.showBannerAd(0, isCheckShortDevice)
    }


    /**
     * Display Banner
     *
     * @param location banner location
     * @param isCheckShortDevice whether to check for a short device
     */
    fun showBannerAd(location: Int, isCheckShortDevice: Boolean) {
        AdManager.showBannerAd(location, isCheckShortDevice)
    }

    // 隐藏banner广告
    fun hideBannerAd() {
        AdManager.hideBannerAd()
    }


    /**
     * Display Native
     *
     * @param location native location
     * @param leftRightPadding horizontal padding of native view
     * @param topBottomPadding vertical padding of native view
     */

    fun showNative(location: Int, leftRightPadding: Int, topBottomPadding: Int) {
        // Calls the throttled AdManager variant, as showRewardAd and showInterAd also do, so any
        // rate limiting happens inside AdManager.
        AdManager.showNativeAdThrottled(location, leftRightPadding, topBottomPadding)
    }


    /**
     * Hide Native
     */

    fun hideNative() {
        AdManager.hideNativeAd()
    }

    fun showRewardAd() {
        AdManager.showRewardAdThrottled()
    }

    fun showInterAd() {
        AdManager.showInterstitialAdThrottled()
    }

    fun getOnlineConfig(): String? {
        // Returns the raw value from RequestUtils, which can be null or empty until the config has
        // been fetched.
        return RequestUtils.onlineConfig
    }

    /**
     * Purchase common product
     *
     * @param activity current Activity
     * @param productId  id of product
     */
    fun purchase(activity: Activity, productId: String) {
        // 防止快速连续点击
        val currentTime: Long = System.currentTimeMillis()
        // Debounce shared with subscribe through AdManager.lastPurchaseTime. For example, a tap at
        // 1000 ms followed by one at 1500 ms gives 500 < 800, so the second tap returns without
        // any callback; a tap at 1900 ms goes ahead.
        if (currentTime - AdManager.lastPurchaseTime < 800) {
            Logger.debug(Logger.logTag, StringTable.decode("", ""))
            return
        }
        // The timestamp is updated before the readiness check, so even an attempt that fails as
        // not ready blocks a retry for 800 ms.
        AdManager.lastPurchaseTime = System.currentTimeMillis()
        Logger.debug(Logger.logTag, TextBuilder.buildString("", "", StringBuilder(), productId))
        // The loading dialog is shown before the readiness check. Only the not-ready branch
        // dismisses it in this method.
        AdManager.postShowLoadingDialog()

        // 付款
        if (PurchaseTracker.isReady) {
            PurchaseTracker.lastSku = productId
            val billingManager = PurchaseTracker.billingManager
            // The ThinkingTracker.trackFlag(false, productId) call is the only step that differs
            // from subscribe.
            ThinkingTracker.trackFlag(false, productId)
            billingManager.purchase(activity, productId)
            PurchaseTracker.verifyAppIdentity()
        } else {
            AdManager.postDismissLoadingDialog()
            // The failure is reported synchronously with CODE_CLIENT_NOT_READY and its message. If
            // no callback has been registered, the safe call drops it silently.
            AdManager.callback?.onPurchaseFail(productId, BillingCode.CODE_CLIENT_NOT_READY, ErrorType.CLIENT_NOT_READY.toString(), BillingCode.getMessageByCode(BillingCode.CODE_CLIENT_NOT_READY))
        }
    }

    /**
     * Same flow as purchase without the trackFlag call. It shares the 800 ms debounce, so a
     * purchase followed quickly by a subscribe also blocks the second call.
     */
    fun subscribe(activity: Activity, productId: String) {
        // 防止快速连续点击
        val currentTime: Long = System.currentTimeMillis()
        if (currentTime - AdManager.lastPurchaseTime < 800) {
            Logger.debug(Logger.logTag, StringTable.decode("", ""))
            return
        }
        AdManager.lastPurchaseTime = System.currentTimeMillis()
        Logger.debug(Logger.logTag, TextBuilder.buildString("", "", StringBuilder(), productId))
        AdManager.postShowLoadingDialog()

        // 付款
        if (PurchaseTracker.isReady) {
            PurchaseTracker.lastSku = productId
            PurchaseTracker.billingManager.purchase(activity, productId)
            PurchaseTracker.verifyAppIdentity()
        } else {
            AdManager.postDismissLoadingDialog()
            AdManager.callback?.onPurchaseFail(productId, BillingCode.CODE_CLIENT_NOT_READY, ErrorType.CLIENT_NOT_READY.toString(), BillingCode.getMessageByCode(BillingCode.CODE_CLIENT_NOT_READY))
        }
    }

    fun isNonConsumablePurchased(productId: String): Boolean {
        // The preference key is derived from the product id through TextBuilder. The result is
        // false when preferences are unavailable or the key was never written.
        val key = TextBuilder.buildString("", "", StringBuilder(), productId)
        val sharedPreferences: SharedPreferences? = PrefsManager.getInstance().getPreferences()
        // 从SharedPreferences中读取信息，默认返回false
        return sharedPreferences?.getBoolean(key, false) ?: false
    }

    /**
     * Returns true as soon as any entry in purchaseList has a product equal to productId; nothing
     * beyond that match is checked here.
     */
    fun isSubscribeValid(productId: String): Boolean {
        val purchaseList = PurchaseTracker.purchaseList
        if (purchaseList.isEmpty()) {
            return false
        }
        for (purchaseInfo in purchaseList) {
            if (productId == purchaseInfo.product) {
                return true
            }
        }
        return false
    }

    fun getProductList(): List<ProductInfo> {
        return PurchaseTracker.productInfos
    }

    fun getPurchaseInfoList(): List<PurchaseInfo> {
        // A new list is built on every call, with pending purchases first and then purchaseList.
        // Nothing removes duplicates, so an entry held in both lists appears twice.
        val purchaseInfoList: MutableList<PurchaseInfo> = ArrayList<PurchaseInfo>()

        // 保留当前的购买信息
        val pendingList = PurchaseTracker.pendingPurchases
        if (pendingList.isNotEmpty()) {
            purchaseInfoList.addAll(pendingList)
        }
        val originalList = PurchaseTracker.purchaseList
        if (originalList.isNotEmpty()) {
            purchaseInfoList.addAll(originalList)
        }
        return purchaseInfoList
    }


    fun requestReview(activity: Activity) {
        AdManager.requestReview(activity)
    }


    fun requestFCMToken() {
        // Always passes true to AdManager.requestFcmToken.
        AdManager.requestFcmToken(true)
    }

    fun initFirebaseMessage(activity: Activity, messageIntent: Intent) {
        // Calls AdManager.onNewIntent, whereas this object's own onNewIntent calls
        // AdManager.handleLaunchIntent.
        AdManager.onNewIntent(activity, messageIntent)
    }


    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 999 is handled; results for any other code are ignored.
        when (requestCode) {
            // Counts as denied when grantResults is empty, as with a cancelled request, or when
            // its first entry is not granted. Only the first entry is examined.
            999 -> if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Logger.debug(Logger.logTag, StringTable.decode("", ""))
                ThinkingTracker.setUserAgreement(false)
            } else {
                Logger.debug(Logger.logTag, StringTable.decode("", ""))
                ThinkingTracker.setUserAgreement(true)
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun onNewIntent(intent: Intent) {
        Logger.debug(Logger.logTag, StringTable.decode("", ""))
        AdManager.handleLaunchIntent(intent)
    }

    fun onResume(activity: Activity) {

    }

    fun onPause(activity: Activity) {

    }

    fun onDestroy() {
        Logger.debug(Logger.logTag, StringTable.decode("", ""))
        // Cancels the ad timer if one exists, then releases billing, the network monitor and the
        // vibrator in that order.
        AdManager.adTimer?.cancel()
        // 如果计费管理器初始化成功，则终止连接
        if (PurchaseTracker.isReady) {
            val billingManager = PurchaseTracker.billingManager
            val billingClient = billingManager.billingClient
            // The connection is ended only when the tracker reports ready and the billing client
            // both exists and is ready.
            if (billingClient != null && billingClient.isReady) {
                billingManager.log(StringTable.decode("", ""))
                billingClient.endConnection()
            }
        }

        NetworkStateMonitor.unregister()

        // After cancelling, the helper's vibrator reference is cleared to null.
        val vibrator = VibrationHelper.vibrator
        if (vibrator != null) {
            vibrator.cancel()
            VibrationHelper.vibrator = null
        }
    }

    /**
     * Make Vibration
     *
     * @param milliseconds: Duration in milliseconds
     */
    fun vibrate(milliseconds: Long) {
        // Uses the platform default amplitude and otherwise follows the same path as the
        // two-argument overload.
        val amplitude = VibrationEffect.DEFAULT_AMPLITUDE
        val msg = StringTable.decode("", "") + milliseconds + StringTable.decode("", "") + amplitude
        // The request is logged before the initialization check, so it appears in the log even
        // when it is then dropped.
        Logger.debug(Logger.logTag, msg)

        // 检查Application是否已初始化
        if (!AdManager.appInitialized) {
            Logger.debug(Logger.logTag, StringTable.decode("", ""))
            return
        }

        VibrationHelper.vibrate(AdManager.getApplication(), milliseconds, amplitude)
    }

    /**
     * @param milliseconds
     * @param amplitude    The amplitude (strength) should be between 1 and 255, or [VibrationEffect#DEFAULT_AMPLITUDE]
     */
    fun vibrate(milliseconds: Long, amplitude: Int) {
        val msg = StringTable.decode("", "") + milliseconds + StringTable.decode("", "") + amplitude
        Logger.debug(Logger.logTag, msg)

        // 检查Application是否已初始化
        if (!AdManager.appInitialized) {
            Logger.debug(Logger.logTag, StringTable.decode("", ""))
            return
        }

        // The amplitude reaches VibrationHelper as given; this method does not check the 1 to 255
        // range.
        VibrationHelper.vibrate(AdManager.getApplication(), milliseconds, amplitude)
    }

    /**
     * Make Vibrate Pattern
     *
     * @param pattern    Contains the durations, should be non-empty
     * @param amplitudes The amplitude (strength) should be between 1 and 255
     * @param repeat     The index into pattern at which to repeat. Set to -1 if you do not wish to repeat
     */
    fun vibratePattern(pattern: LongArray, amplitudes: IntArray, repeat: Int) {
        val builder = StringBuilder().append(StringTable.decode("", ""))
        // Gson turns both arrays into JSON only to build this log message.
        val msg = builder.append(GsonHelper.getGson().toJson(pattern))
            .append(StringTable.decode("", ""))
            .append(GsonHelper.getGson().toJson(amplitudes))
            .append(StringTable.decode("", "")).append(repeat).toString()
        Logger.debug(Logger.logTag, msg)

        // 检查Application是否已初始化
        if (!AdManager.appInitialized) {
            Logger.debug(Logger.logTag, StringTable.decode("", ""))
            return
        }

        // The pattern, amplitudes and repeat index are passed on unchanged; this method does not
        // check that pattern is non-empty.
        VibrationHelper.vibratePattern(AdManager.getApplication(), pattern, amplitudes, repeat)
    }

    /**
     * Cancel Vibrate
     */
    fun vibrateCancel() {
        val msg = StringTable.decode("", "")
        Logger.debug(Logger.logTag, msg)

        // 检查Application是否已初始化
        if (!AdManager.appInitialized) {
            Logger.debug(Logger.logTag, StringTable.decode("", ""))
            return
        }

        // Cancels only when a vibrator exists. Unlike onDestroy, it leaves the reference in place.
        VibrationHelper.vibrator?.cancel()
    }

    /**
     * @return GA ID
     */
    fun getGaId(): String? {
        // 检查Application是否已初始化
        if (!AdManager.appInitialized) {
            Logger.debug(Logger.logTag, StringTable.decode("", ""))
            // Before initialization the result is an empty string. After it, the result is
            // DeviceIds.savedDeviceId, which the return type allows to be null.
            return ""
        }

        return DeviceIds.savedDeviceId
    }

    fun getSDKVersionName(context: Context): String {
        // Reads a string resource bundled with this library, using whichever context is passed in.
        return context.getString(R.string.wonder_os_google_version)
    }

    /**
     * Retrieve the country code saved in local storage.
     *
     * @return The country code.
     */
    fun getCountryCode(): String {
        val sharedPreferences: SharedPreferences? = PrefsManager.getInstance().getPreferences()
        val key = StringTable.decode("", "")
        var str = ""
        if (null != sharedPreferences) {
            // Because a non-null default is passed, getString yields the stored value or that
            // empty default. Missing preferences also give an empty string.
            str = sharedPreferences.getString(key, str)!!
        }
        return str
    }

    fun ackPurchase(purchaseToken: String) {
        // The token is removed from concurrentCache first. The acknowledgement then runs on the IO
        // dispatcher in a new scope not tied to any lifecycle, so the call returns at once and
        // reports no result.
        PurchaseTracker.concurrentCache.remove(purchaseToken)
        CoroutineScope(Dispatchers.IO).launch { app.network.ackSender(purchaseToken) }
    }

    /**
     * Picks UnAckOrderListTask once initialization has completed, and DelayedUnAckOrderListTask
     * otherwise; both run on the IO dispatcher.
     */
    fun requestUnAckOrderList() {
        // 防止主进程没有启动完成
        if (AdManager.appInitialized) {
            CoroutineScope(Dispatchers.IO).launch { ad.loader.UnAckOrderListTask().step() }
        } else {
            CoroutineScope(Dispatchers.IO).launch { ad.loader.DelayedUnAckOrderListTask().step() }
        }

    }

    fun isShortDevice(activity: Activity): Boolean {
        return ScreenUtils.isShortScreen(activity)
    }

    fun setLevelStart(levelId: Int) {
        val msg = StringAppender.appendWithIndex("", "", StringBuilder(), levelId)
            .append(StringTable.decode("", "")).toString()
        Logger.debug(Logger.logTag, msg)

        // The level id is kept in AdManager.currentLevelId as a Long.
        val level = levelId.toLong()
        AdManager.currentLevelId = level
        // startTime is stored in whole seconds of calibrated network time. For example, 123456 ms
        // becomes 123 s, which setLevelWin and setLevelLose later subtract from.
        val currentTime = NetworkTimeManager.getCalibratedTime() / 1000

        AdManager.startTime = currentTime

        // eventTime comes from a second getCalibratedTime call in milliseconds, so it can differ
        // slightly from startTime × 1000.
        val newEvent = Event(
            eventUuid = UUID.randomUUID().toString(),
            eventName = StringTable.decode("", ""),
            eventTime = NetworkTimeManager.getCalibratedTime(),
            levelId = level
        )
        // 上报事件
        EventReporter.reportEvent(newEvent)
    }

    /**
     * Sends up to three events in order: an Adjust event, a Meta event, and the win event through
     * EventReporter. The win event's levelTime is seconds since the last setLevelStart; for
     * example, a start at 120 s and a win at 185 s give 65. The level id is never compared with
     * AdManager.currentLevelId.
     */
    fun setLevelWin(levelId: Int) {
        val msg = StringAppender.appendWithIndex("", "", StringBuilder(), levelId)
            .append(StringTable.decode("", "")).toString()
        // For Adjust, the key is a decoded prefix plus levelId. The event is sent only when
        // RequestUtils.paramsMap exists and contains that key, using the token stored under it.
        Logger.debug(Logger.logTag, msg)

        // #####################Adjust部分###############
        val adjustKey = StringTable.decode("", "") + levelId
        // 从RequestUtils中获取所有Token
        val allTokens = RequestUtils.paramsMap
        // 如果配置了当前levelId的Token
        if (allTokens != null && allTokens.containsKey(adjustKey)) {
            // 取出对应levelId的Token
            val adjustToken = RequestUtils.paramsMap?.get(adjustKey)
            // 创建Adjust事件
            val adjustEvent = AdjustEvent(adjustToken)
            // 发送adjust事件
            AdjustTrackUtils.trackEvent(adjustEvent)
        }

        // #####################Meta部分###############
        val facebookToken = StringTable.decode("", "") + levelId
        // 从RequestUtils中获取所有配置
        val allConfigs = RequestUtils.configMap

        // For Meta, the event is considered only when configMap contains the level key. A null
        // value under that key becomes 0.0.
        if (allConfigs != null && allConfigs.containsKey(facebookToken)) {
            // 该关卡配置的数值，缺省为0.0
            val metaLevelGlobal: Double = RequestUtils.configMap?.get(facebookToken) ?: 0.0
            // When the Facebook SDK is not initialized, the method logs an error, sends nothing
            // and sets no reported flag, so a later win can still send the event.
            if (!FacebookSdk.isInitialized()) {
                Logger.error(Logger.logTag, StringTable.decode("", ""))
            } else {
                // 检查该关卡事件是否已上报过
                val key = TextBuilder.buildString("", "", StringBuilder(), facebookToken)
                // The reported flag is kept in preferences per level key, so each level's Meta
                // event is sent at most once while that flag persists.
                var isReported = false
                val sharedPreferences: SharedPreferences? = PrefsManager.getInstance().getPreferences()
                if (sharedPreferences != null) {
                    isReported = sharedPreferences.getBoolean(key, isReported)
                }
                // An unreported event is sent only when the held activity is still alive and
                // appEventsLogger exists. If either is missing, the flag stays unset, yet the log
                // line after that block is still written.
                if (isReported) {
                    Logger.debug(
                        Logger.logTag,
                        TextAppender.appendPair("", "", StringBuilder(), facebookToken)
                            .append(StringTable.decode("", "")).append(metaLevelGlobal)
                            .append(StringTable.decode("", "")).toString()
                    )
                } else {
                    // 检查活动引用是否为null，然后发送Facebook事件
                    if (AdManager.currentActivityRef.get() != null && AdManager.appEventsLogger != null) {
                        // 创建Bundle参数
                        val params = Bundle()
                        params.putString(StringTable.decode("", ""), StringTable.decode("", ""))
                        // The configured value is logged as the event's value, and the flag is
                        // stored only after this call.
                        AdManager.appEventsLogger?.logEvent(facebookToken, metaLevelGlobal, params)
                        // 已发送：同步状态到SharedPreferences
                        PrefsManager.getInstance().put(TextBuilder.buildString("", "", StringBuilder(), facebookToken), true)
                    }
                    // 上报日志
                    Logger.debug(
                        Logger.logTag,
                        TextAppender.appendPair("", "", StringBuilder(), facebookToken)
                            .append(StringTable.decode("", "")).append(metaLevelGlobal)
                            .append(StringTable.decode("", "")).toString()
                    )
                }
            }
        }

        // 上报通关事件
        val currentTime = NetworkTimeManager.getCalibratedTime() / 1000
        // 生成唯一UUID
        val uuid = UUID.randomUUID().toString()
        // 创建新事件
        val newEvent = Event(
            eventUuid = uuid,
            eventName = StringTable.decode("", ""),
            eventTime = NetworkTimeManager.getCalibratedTime(),
            levelId = levelId.toLong(),
            levelTime = currentTime - AdManager.startTime
        )
        // 上报事件
        EventReporter.reportEvent(newEvent)
    }

    /**
     * Builds the lose event the same way setLevelWin builds its win event and adds levelProgress.
     * levelTime is again calibrated seconds minus AdManager.startTime.
     */
    fun setLevelLose(levelId: Int, levelProgress: Int) {
        val msg = StringAppender.appendWithIndex("", "", StringBuilder(), levelId)
            .append(StringTable.decode("", ""))
            .append(levelProgress).toString()
        Logger.debug(Logger.logTag, msg)

        // 上报失败事件
        val currentTime = NetworkTimeManager.getCalibratedTime() / 1000
        // 生成唯一UUID
        val uuid = UUID.randomUUID().toString()
        // 创建新事件
        val newEvent = Event(
            eventUuid = uuid,
            eventName = StringTable.decode("", ""),
            eventTime = NetworkTimeManager.getCalibratedTime(),
            levelId = levelId.toLong(),
            levelTime = (currentTime - AdManager.startTime),
            levelProgress = levelProgress
        )
        // 上报事件
        EventReporter.reportEvent(newEvent)
    }

    fun showTestPanel() {
        AdManager.openAdSettings()
    }

    fun setRemoveAd(adBanType: AdBanType, isRemoveAd: Boolean) {
        // Ad removal is set per AdBanType, and isRemoveAd reads back the same AdManager state.
        AdManager.setAdBanned(adBanType, isRemoveAd)
    }

    fun isRemoveAd(adBanType: AdBanType): Boolean {
        return AdManager.isAdBanned(adBanType)
    }
}
