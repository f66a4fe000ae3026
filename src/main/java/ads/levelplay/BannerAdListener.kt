/*
 * Mirrors LevelPlay banner callbacks into the shared LevelPlayBannerAd object and forwards them to
 * an optional AdEventReporter. A successful load stores the ad info and auction id, cancels the
 * timeout timer and sets the state to LOADED. It then derives loadRevenue, reports the load time
 * counted from startedAt, resets startedAt and shows the banner. A failed load, a failed display
 * or leaving the application clears isBannerLoaded and sets FAILED. Collapse and expand events are
 * ignored.
 */
package ads.levelplay

import strings.StringDecoder
import ad.loader.BannerAdController as AdRegistry
import ads.session.AdCountdown
import ads.session.AdEventReporter
import ads.session.AdState
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener

/**
 * Banner广告生命周期监听器
 * 监听广告加载、点击、展示、离开等事件
 *
 * @param banner Banner广告对象
 * @param callback 回调接口，通知上层广告状态变化
 */
internal class BannerAdListener(
    private val banner: LevelPlayBannerAd,
    private val callback: AdEventReporter?
) : LevelPlayBannerAdViewListener {

    /**
     * 广告加载成功
     * 成功时收集广告信息并更新状态
     */
    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        // 收集广告信息：保存完整广告信息（包含网络、价格、ID等）
        banner.adInfo = adInfo
        // 保存预期拍卖ID
        banner.expectedAuctionId = adInfo.auctionId
        // 标记广告已就绪
        banner.isBannerLoaded = true
        // 取消超时定时器（广告已成功加载）
        banner.timer?.cancel()
        // 更新状态：已加载
        banner.setState(AdState.LOADED)
        // 记录广告收益
        val tempRevenue = adInfo.revenue
        // 获取广告收益（从adInfo中提取）
        // 特殊处理：指定广告网络且收益为0时，使用占位值0.1
        banner.loadRevenue = if (StringDecoder.decode("", "") == adInfo.adNetwork &&
            0.0 == tempRevenue
        ) {
            // The matched network reporting exactly 0.0 gets 0.1, so its load revenue is never
            // zero; for example, 0.0 becomes 0.1.
            0.1
        } else {
            // Other networks, or a non-zero value from the matched network, keep the SDK revenue,
            // so 0.0 from another network stays 0.0.
            tempRevenue
        }
        // 指定广告网络时记录收益
        if (StringDecoder.decode("", "") == adInfo.adNetwork) {
            // This stores the raw revenue, so a 0.0 stays 0.0 here while loadRevenue is 0.1. For
            // other networks impressionRevenue keeps its earlier value until onAdDisplayed
            // overwrites it.
            banner.impressionRevenue = adInfo.revenue
        }
        // 通知上层，如果回调存在
        callback?.onAdLoaded(adInfo.adNetwork, AdCountdown.toSeconds(System.currentTimeMillis() - banner.startedAt))
        // 记录加载完成时间
        banner.startedAt = System.currentTimeMillis()
        // startedAt is reset only after the load time has been reported, so that report covers
        // request to load and later callbacks measure from load completion. show() runs after the
        // state and info are set.
        banner.show()
    }

    /**
     * 广告加载失败
     * 记录失败状态
     */
    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // 标记广告未就绪
        banner.isBannerLoaded = false
        // 取消超时定时器
        banner.timer?.cancel()
        // 更新状态：加载失败
        banner.setState(AdState.FAILED)
        // 通知上层广告加载失败，如果回调存在
        // errorCode 理解为：IronSource/LevelPlay 错误码
        callback?.onAdFailed(error.errorCode, 0, error.errorMessage ?: StringDecoder.decode("", ""))
        // 记录失败时间
        banner.startedAt = System.currentTimeMillis()
        // 已请求展示时调用 showBanner
        if (banner.displayRequested) {
            // A failed load goes back to the controller's showBanner, using its stored location
            // and short-device flag, only if a display is pending; otherwise the failure is just
            // reported.
            AdRegistry.showBanner(AdRegistry.bannerLocation, AdRegistry.checkShortDevice)
        }
    }

    /**
     * 广告被用户点击
     * 通知上层用户与广告产生交互
     */
    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        // 通知上层广告被点击，如果回调存在
        callback?.onAdClicked(adInfo.adNetwork, banner.impressionRevenue)
    }

    /**
     * 广告展示失败
     * 标记未就绪并通知上层
     */
    override fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError) {
        // 标记广告未就绪
        banner.isBannerLoaded = false
        // 更新状态：加载失败
        banner.setState(AdState.FAILED)
        // 通知上层广告展示失败，如果回调存在
        callback?.onAdError(AdErrorCode.create(AdErrorCode.CODE_SHOW_FAILED_AD_FAIL, StringDecoder.decode("", "") + error.adUnitId + StringDecoder.decode("", "") + error.errorCode + StringDecoder.decode("", "") + error.errorMessage + '\uff09'))
    }

    /**
     * 广告展示
     * 收集展示时的收益信息
     */
    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        // 获取展示时的广告收益
        // impressionRevenue 被赋值：从 impressionData.revenue 或 adInfo.revenue 获取广告收益
        banner.impressionRevenue = banner.impressionData?.revenue ?: adInfo.revenue
        // 保存展示时的广告信息
        banner.adInfo = adInfo
    }

    /**
     * 广告离开应用
     * 恢复就绪标志和状态，通知上层广告失效
     */
    override fun onAdLeftApplication(adInfo: LevelPlayAdInfo) {
        // 标记广告未就绪
        banner.isBannerLoaded = false
        // 更新状态：失败
        banner.setState(AdState.FAILED)
        // 通知上层广告状态变化，如果回调存在
        callback?.onAdStateChanged(false)
    }

    /**
     * Banner广告折叠
     */
    override fun onAdCollapsed(adInfo: LevelPlayAdInfo) {
    }

    /**
     * Banner广告展开
     */
    override fun onAdExpanded(adInfo: LevelPlayAdInfo) {
    }
}
