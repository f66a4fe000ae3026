/*
 * Loads and shows a LevelPlay rewarded ad for one ad unit, using the inherited state, timer and
 * startedAt and forwarding results to an AdEventReporter. loadAd validates its input, starts the
 * timer and marks LOADING, then requestAd runs on the UI thread. requestAd registers the
 * impression listener and creates the ad with a RewardedAdCallback, which drives every later state
 * change. show checks readiness and displays the ad in the current activity.
 */
package ads.levelplay

import strings.StringDecoder as StringTable

import ad.loader.AdManager

import ads.session.AdEventReporter
import ads.session.AdState
import ads.session.RewardedAd

import analytics.Logger
import analytics.ThreadUtils

import com.example.ad_lib.sdk.enums.AdErrorCode
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd

/**
 * @Description LevelPlay激励广告管理器，负责加载与展示
 */
class RewardedAdController : RewardedAd() {
    var rewardedAd: LevelPlayRewardedAd? = null
    /**
     * A single instance is kept so the remove and add calls in requestAd refer to the same object.
     */
    val impressionListener = ImpressionCaptureListener(this)

    var impressionData: LevelPlayImpressionData? = null
    var auctionId: String? = null

    // 用户是否获得奖励
    var rewarded = false

    /**
     * 加载激励广告
     * @param adUnitId 广告单元ID
     * @param listener 广告事件回调(可选)
     */
    override fun loadAd(adUnitId: String, listener: AdEventReporter?) {
        // The id and listener are stored before any check, so load() can retry even after an early
        // return.
        this.adId = adUnitId
        this.listener = listener
        
        if (adUnitId.isEmpty()) {
            Logger.error(Logger.logTag, StringTable.decode("", ""))
            return
        }

        // Only a load that is already in progress is ignored; READY or FAILED states start a new
        // request.
        if (state == AdState.LOADING) {
            Logger.debug(Logger.logTag, StringTable.decode("", ""))
            return
        }

        startTimer()
        setState(AdState.LOADING)
        startedAt = System.currentTimeMillis()
        
        // 获取当前Activity
        val activity =
            AdManager.currentActivityRef.get()
        // Without an activity the request is never made: the timer stops, the state becomes FAILED
        // and onAdFailed reports 0 elapsed.
        if (activity == null) {
            timer?.cancel()
            setState(AdState.FAILED)
            AdErrorCode.fromCode(AdErrorCode.CODE_FILL_FAILED_ACTIVITY_NULL).let {
                listener?.onAdFailed(it.code, 0, it.message)
            }
            return
        }
        ThreadUtils.runOnUiThread { requestAd(adUnitId) }
    }


    override fun load() {
        // Reloads with the stored id and does nothing if loadAd was never called.
        adId?.run {
            loadAd(this, listener)
        }
    }

    private fun requestAd(adUnitId: String) {
        // 1. 先移除之前的监听器，再重新添加
        LevelPlay.removeImpressionDataListener(impressionListener)
        LevelPlay.addImpressionDataListener(impressionListener)

        // 2. 创建LevelPlay广告
        rewardedAd = LevelPlayRewardedAd(adUnitId).apply {
            setListener(RewardedAdCallback(this@RewardedAdController))
        }

        rewardedAd?.loadAd()
        listener?.reportLoadRequested()
    }

    /**
     * 检查广告是否已加载
     */
    override fun isReady(): Boolean {
        // A null ad counts as not ready, and a ready ad also moves the state to READY as a side
        // effect.
        val ready = rewardedAd?.isAdReady == true

        if (ready) {
            setState(AdState.READY)
        }
        return ready
    }

    /**
     * 显示广告
     */
    override fun show() {
        if (isReady()) {
            // 获取当前Activity
            val activity =
                AdManager.currentActivityRef.get()

            // If the activity is gone, nothing is shown and no error is reported.
            if (activity != null && rewardedAd != null) {
                rewardedAd?.showAd(activity)
            }
        } else {
            // 广告未加载，通知失败
            listener?.onAdError(AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_NOT_READY))
        }
    }

    /**
     * 获取广告信息描述
     */
    override fun describe(): String {
        return StringTable.decode("", "")
    }
}
