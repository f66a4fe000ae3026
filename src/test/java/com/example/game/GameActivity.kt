/*
 * Acts as a game screen that uses the ad SDK. PrintingCallBack answers every SDK callback by
 * adding a short text to its list and printing it. While GameActivity is created, it registers a
 * fresh PrintingCallBack before anything else and then calls each job once. Each job runs inside
 * step, so a job that throws is printed and the next one still runs. Later, onNewIntent passes a
 * new launch intent to the SDK, and onDestroy tells the SDK before the platform's own teardown.
 */
package com.example.game

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.ad_lib.firebase.MyWorker
import com.example.ad_lib.sdk.StatisticsUtils
import com.example.ad_lib.sdk.WCommercialSDK as Sdk
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.UnAckOrderBean
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

/** Prints every callback the SDK gives, and keeps them in [got]. */
class PrintingCallBack(val got: MutableList<String> = mutableListOf()) : WCommercialSDKCallBack {
    /**
     * The text is stored before it is printed, so the list holds the callbacks in arrival order;
     * it starts empty unless a caller passes its own list.
     */
    private fun log(s: String) { got += s; println("[game] callback $s") }
    override fun onRewardVideoFinish(actualAdType: Int) = log("onRewardVideoFinish($actualAdType)")
    override fun onRewardVideoClose(actualAdType: Int) = log("onRewardVideoClose($actualAdType)")
    override fun onRewardVideoShow(actualAdType: Int) = log("onRewardVideoShow($actualAdType)")
    /**
     * The show-fail callbacks keep only the message and drop the ad type; onPurchaseFail likewise
     * drops errorMsg, onAckPurchaseCallBack drops its errorMsg and onBMSConfigCallBack drops the
     * config text.
     */
    override fun onRewardVideoShowFail(msg: String?, actualAdType: Int) = log("onRewardVideoShowFail($msg)")
    override fun onInterstitialShow(actualAdType: Int) = log("onInterstitialShow($actualAdType)")
    override fun onInterstitialShowFail(msg: String?, actualAdType: Int) = log("onInterstitialShowFail($msg)")
    override fun onInterstitialClose(actualAdType: Int) = log("onInterstitialClose($actualAdType)")
    override fun onBannerShow() = log("onBannerShow")
    override fun onBannerShowFail(msg: String?) = log("onBannerShowFail($msg)")
    override fun onBannerRemoved() = log("onBannerRemoved")
    override fun onNativeShow() = log("onNativeShow")
    override fun onNativeShowFail(msg: String?) = log("onNativeShowFail($msg)")
    override fun onNativeRemoved() = log("onNativeRemoved")
    override fun onProductsFetched(productList: MutableList<ProductInfo>) = log("onProductsFetched(${productList.size})")
    override fun onPurchasedProductsFetched(productType: ProductType, purchases: MutableList<PurchaseInfo>) =
        log("onPurchasedProductsFetched($productType, ${purchases.size})")
    override fun onPurchaseFail(productId: String, errorCode: Int, errorTypeName: String, errorMsg: String) =
        log("onPurchaseFail($productId, $errorCode, $errorTypeName)")
    override fun onPurchaseSuccess(purchases: PurchaseInfo) = log("onPurchaseSuccess(${purchases.product})")
    override fun onUnAckPurchaseListFetched(unAckPurchaseList: MutableList<UnAckOrderBean>) =
        log("onUnAckPurchaseListFetched(${unAckPurchaseList.size})")
    override fun onAckPurchaseCallBack(isSuccess: Boolean, errorMsg: String?) = log("onAckPurchaseCallBack($isSuccess)")
    override fun onReviewTriggerFail(errorMsg: String) = log("onReviewTriggerFail")
    override fun onAdjustCallBack(isSuccess: Boolean) = log("onAdjustCallBack($isSuccess)")
    override fun onFCMTokenCallBack(isSuccess: Boolean, token: String?, errorMsg: String?) =
        log("onFCMTokenCallBack($isSuccess, $token, $errorMsg)")
    override fun onBMSConfigCallBack(isSuccess: Boolean, configJsonStr: String?) = log("onBMSConfigCallBack($isSuccess)")
    override fun onPushMessageClick(pushId: String) = log("onPushMessageClick($pushId)")
}

/** The game's screen: registers the callback, then starts each job of JOBS.md once. */
class GameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val a = this
        // The callback is created inline and the activity keeps no reference to it, so its
        // recorded list can only be reached through the SDK.
        step("J2 registerSDKCallBack") { Sdk.registerSDKCallBack(a, PrintingCallBack()) }
        step("J2 getOnlineConfig") { Sdk.getOnlineConfig() }
        step("J3 attribution") { listOf(Sdk.getNetwork(), Sdk.getCampaign(), Sdk.getAdgroup(), Sdk.getCreative()) }
        step("J4 showBannerAd") { Sdk.showBannerAd(0, false) }
        step("J5 showNative") { Sdk.showNative(0, 0, 0) }
        step("J6 showInterAd") { Sdk.showInterAd() }
        step("J7 showRewardAd") { Sdk.showRewardAd() }
        // The block's value, and so the printed result, is isRemoveAd's answer, which reads back
        // the NATIVE ban set just before.
        step("J8 setRemoveAd/isRemoveAd") { Sdk.setRemoveAd(AdBanType.NATIVE, true); Sdk.isRemoveAd(AdBanType.NATIVE) }
        step("J9 showISMediationDebugger") { Sdk.showISMediationDebugger() }
        step("J10 purchase") { Sdk.purchase(a, "coins_100") }
        step("J11 subscribe") { Sdk.subscribe(a, "vip_month") }
        // "vip_month" is the id subscribed to in the step above, so the validity check follows
        // that job; the two sizes count the SDK's product list and purchase list.
        step("J12 purchase state") {
            listOf(Sdk.isNonConsumablePurchased("no_ads"), Sdk.isSubscribeValid("vip_month"),
                Sdk.getProductList().size, Sdk.getPurchaseInfoList().size)
        }
        step("J13 ackPurchase/requestUnAckOrderList") { Sdk.ackPurchase("token-1"); Sdk.requestUnAckOrderList() }
        step("J14 requestReview") { Sdk.requestReview(a) }
        step("J15 requestFCMToken") { Sdk.requestFCMToken() }
        // Passes the intent that started this activity; intents that arrive later go through
        // onNewIntent instead.
        step("J15 initFirebaseMessage") { Sdk.initFirebaseMessage(a, intent) }
        // Feeds a made-up grant, request code 999 with POST_NOTIFICATIONS granted, although this
        // activity requested nothing.
        step("J16 onRequestPermissionsResult") {
            Sdk.onRequestPermissionsResult(999, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // The pattern arrays pair by index, timing 0 with amplitude 0 and 40 with 200; -1 is the
        // no-repeat index, as in Android's waveform vibrations. vibrateCancel ends whatever is
        // still running.
        step("J17 vibrate") { Sdk.vibrate(30); Sdk.vibrate(30, 128); Sdk.vibratePattern(longArrayOf(0, 40), intArrayOf(0, 200), -1); Sdk.vibrateCancel() }
        step("J18 device info") { listOf(Sdk.getGaId(), Sdk.getCountryCode(), Sdk.isShortDevice(a), Sdk.getSDKVersionName(a)) }
        step("J19 level events") { Sdk.setLevelStart(1); Sdk.setLevelWin(1); Sdk.setLevelLose(2, 50) }
        step("J20 showTestPanel") { Sdk.showTestPanel() }
        step("J21 analytics") { StatisticsUtils.trackEvent("game_open", "{\"from\":\"example\"}") }
        // WorkManager tags a request built from a worker class with that class's name, which is
        // how ExampleGameRun finds this request's state.
        step("J23 MyWorker") { WorkManager.getInstance(a).enqueue(OneTimeWorkRequest.Builder(MyWorker::class.java).build()) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Activity.onNewIntent does not replace getIntent, so the SDK gets the new intent here
        // while this activity's `intent` still holds the first one.
        step("J15 onNewIntent") { Sdk.onNewIntent(intent) }
    }

    override fun onDestroy() {
        step("J22 onDestroy") { Sdk.onDestroy() }
        super.onDestroy()
    }
}
