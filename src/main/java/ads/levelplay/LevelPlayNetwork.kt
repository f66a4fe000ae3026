/*
 * Singleton adapter that initializes LevelPlay once and acts as the factory for its banner,
 * interstitial, rewarded and native controllers. load stores the appKey, returns if already
 * initialized, starts the ad-quality SDK on the first call, then sets network data and calls
 * LevelPlay.init. LevelPlayInitCallback reports the result back by setting initialized or
 * advancing initRetryCount.
 */
package ads.levelplay

import strings.StringDecoder
import ads.session.AdCountdown
import ads.session.AdNetwork
import analytics.DeviceIds
import android.app.Activity
import com.ironsource.adqualitysdk.sdk.ISAdQualityConfig
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayInitRequest
import org.json.JSONObject

/**
 * IronSource/LevelPlay 网络适配器
 *
 * - load(activity, appKey): 初始化 LevelPlay SDK + 注册质量监控 SDK
 * - isReady: SDK 初始化成功后返回 true
 * - createBannerAd(): → LevelPlayBannerAd（横幅广告）
 * - createInterstitialAd(): → LevelPlayInterstitial（插屏广告）
 * - createRewardedAd(): → RewardedAdController
 * - createNativeAd(): → NativeAdController
 * - 内部管理 initialized/initRetryCount/initInProgress 三个状态字段
 */
object LevelPlayNetwork : AdNetwork() {

    /**
     * Set to true only by the init callback's success; isReady and the early return in load read
     * it.
     */
    var initialized = false
    /**
     * Incremented and reset by LevelPlayInitCallback to limit init retries.
     */
    var initRetryCount = 0
    /**
     * Set on the first load and not cleared here, so the ad-quality SDK is initialized at most
     * once.
     */
    var initInProgress = false

    override fun load(activity: Activity, appKey: String) {
        // The key is stored even when init has already finished.
        this.appKey = appKey

        if (initialized) return

        if (!initInProgress) {
            initInProgress = true

            val adQualityConfig = ISAdQualityConfig.Builder().apply {
                setTestMode(false)
                addAdQualityInitListener(AdQualityListener())
            }.build()
            IronSourceAdQuality.getInstance().initialize(activity, appKey, adQualityConfig)
        }

        // The saved UUID takes priority, and the device id is used when it is null.
        val userId = DeviceIds.savedUuid ?: DeviceIds.deviceId

        val initRequest = LevelPlayInitRequest
            .Builder(appKey)
            .withUserId(userId)
            .build()

        LevelPlay.setAdaptersDebug(false)
        LevelPlay.setNetworkData(StringDecoder.decode("", ""), JSONObject().put(StringDecoder.decode("", ""), StringDecoder.decode("", "")))
        LevelPlay.setNetworkData(StringDecoder.decode("", ""), JSONObject().put(StringDecoder.decode("", ""), StringDecoder.decode("", "")))
        LevelPlay.setNetworkData(StringDecoder.decode("", ""), JSONObject().put(StringDecoder.decode("", ""), StringDecoder.decode("", "")))
        // The callback keeps the activity and the key so it can call load again after a failure.
        LevelPlay.init(activity, initRequest, LevelPlayInitCallback(activity, appKey))
    }

    override fun isReady(): Boolean = initialized

    /**
     * Each factory call returns a new controller instance.
     */
    override fun createBannerAd(): AdCountdown {
        return LevelPlayBannerAd()
    }

    override fun createInterstitialAd(): AdCountdown {
        return LevelPlayInterstitial()
    }

    override fun createRewardedAd(): AdCountdown {
        return RewardedAdController()
    }

    override fun createNativeAd(): AdCountdown {
        return NativeAdController()
    }
}
