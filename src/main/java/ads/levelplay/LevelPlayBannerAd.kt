/*
 * Wraps a LevelPlay banner view in a FrameLayout that is created at construction, attached hidden
 * to the current activity's content view, and anchored to the bottom. loadAd checks the id and the
 * LOADING state, starts the timer, then on the UI thread destroys any old banner view,
 * re-registers the impression listener and starts a new load. isBannerLoaded and adInfo are public
 * fields that this class only reads. show() needs displayRequested and readiness: it moves the
 * container onto the spare or current activity, sets the gravity from bannerLocation, attaches the
 * view and reports revenue.
 */
package ads.levelplay

import strings.StringDecoder
import ad.loader.AdManager
import ad.loader.BannerAdController
import ads.session.AdEventReporter
import ads.session.AdState
import ads.session.BannerAd
import analytics.Logger
import analytics.ThreadUtils
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.unity3d.ads.core.extensions.removeViewFromParent
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.UUID

/**
 * IronSource LevelPlay 横幅广告控制器
 * 继承 BannerAd，基于 LevelPlayBannerAdView 实现
 *
 * 属性速查：
 *   bannerView          — 横幅视图对象
 *   bannerContainer     — 容器帧布局
 *   adInfo              — 广告信息（含拍卖 ID、广告网络、广告位名称等）
 *   impressionData      — 展示数据
 *   expectedAuctionId   — 期望的拍卖 ID（用于过滤展示数据）
 */
class LevelPlayBannerAd : BannerAd() {

    /**
     * Replaced on each load, and the previous instance is destroyed first, so only one banner view
     * exists per controller.
     */
    var bannerView: LevelPlayBannerAdView? = null
    var bannerContainer: FrameLayout? = null
    /**
     * Never set in this class; isReady needs it true together with a non-null bannerView.
     */
    var isBannerLoaded = false
    /**
     * Read only in show, where each missing field falls back to a default string or a random
     * auction id.
     */
    var adInfo: LevelPlayAdInfo? = null
    var impressionData: LevelPlayImpressionData? = null
    /**
     * Matched against every impression's auctionId; while it is null, only impressions whose
     * auctionId is also null are kept.
     */
    var expectedAuctionId: String? = null

    // 只保留与当前拍卖 ID 匹配的展示数据
    val impressionListener = LevelPlayImpressionDataListener { data: LevelPlayImpressionData ->
        if (data.auctionId == expectedAuctionId) {
            // Impressions from other auctions are ignored, so data from a different ad never
            // overwrites the one tied to this banner.
            impressionData = data
        }
    }

    /**
     * Runs once per instance; with no current activity, bannerContainer stays null and every later
     * show ends in the not-ready error.
     */
    init {
        val activity = AdManager.currentActivityRef.get()
        if (activity != null) {
            val container = FrameLayout(activity)
            bannerContainer = container
            // The content view may be missing, and then the container is created but never
            // attached until show adds it.
            val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            container.layoutParams = lp
            // Stays hidden until a successful show makes it visible.
            container.visibility = View.GONE
            rootView?.addView(container)
        }
    }

    override fun load() {
        // Reloads with the stored id and listener; does nothing while adId is null.
        adId?.let { loadAd(it, listener) }
    }

    override fun loadAd(adId: String, listener: AdEventReporter?) {
        this.adId = adId
        this.listener = listener

        // The id and listener are stored before this check, so an empty id still replaces the old
        // values and is then logged and dropped.
        if (adId.isEmpty()) {
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
            return
        }

        // A second request during LOADING is ignored, which keeps a single load in flight.
        if (state == AdState.LOADING) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            return
        }

        startTimer()
        setState(AdState.LOADING)
        startedAt = System.currentTimeMillis()

        val activity = AdManager.currentActivityRef.get()
        if (activity != null) {
            // The banner is an Android View, so it is built and loaded on the UI thread.
            ThreadUtils.runOnUiThread {
                loadBannerView(activity, adId, listener)
            }
        }
    }

    private fun loadBannerView(activity: Activity, adId: String, listener: AdEventReporter?) {
        bannerView?.destroy()
        // Removing before adding keeps the same listener registered only once across repeated
        // loads.
        LevelPlay.removeImpressionDataListener(impressionListener)
        LevelPlay.addImpressionDataListener(impressionListener)

        val bannerSize = LevelPlayAdSize.BANNER
        val config = LevelPlayBannerAdView.Config.Builder()
            .setAdSize(bannerSize)
            .build()

        val bannerView = LevelPlayBannerAdView(activity, adId, config)
        this.bannerView = bannerView

        bannerView.setBannerListener(
            BannerAdListener(this, listener)
        )

        bannerView.loadAd()
        // Reported after loadAd has been called on the UI thread, not when loadAd itself returns.
        listener?.reportLoadRequested()
    }

    override fun show() {
        // Does nothing, and reports no error, unless a display was requested.
        if (!displayRequested) return

        val activity = AdManager.currentActivityRef.get()
        val container = bannerContainer

        // isReady also sets the state to READY as a side effect.
        if (activity != null && isReady() && container != null) {
            val spareActivityRef = AdManager.spareActivityRef.get()

            // 优先挂到备用 Activity 的根布局上
            if (spareActivityRef != null) {
                // A View can have only one parent, so the container is detached before it is added
                // to another root.
                container.removeViewFromParent()
                spareActivityRef.findViewById<FrameLayout>(android.R.id.content).addView(container)
            } else {
                container.removeViewFromParent()
                activity.findViewById<FrameLayout>(android.R.id.content)?.addView(container)
            }
            // Clears any banner attached by an earlier show before the current view is added.
            container.removeAllViews()

            val lp = container.layoutParams as FrameLayout.LayoutParams
            // 为 0 时贴底显示，否则贴顶显示
            val requestId = BannerAdController.bannerLocation
            // For example, bannerLocation 0 pins the banner to the bottom center, and 1 or any
            // other value pins it to the top center.
            if (requestId == 0) {
                lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            } else {
                lp.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            container.layoutParams = lp

            container.visibility = View.VISIBLE

            container.addView(bannerView)

            // Revenue is reported on each successful show; a random UUID stands in for a missing
            // auction id so every report carries one.
            listener?.reportAdRevenue(
                adInfo?.adNetwork ?: StringDecoder.decode("", ""),
                impressionRevenue,
                adInfo?.adFormat ?: StringDecoder.decode("", ""),
                adInfo?.placementName ?: StringDecoder.decode("", ""),
                adInfo?.auctionId ?: UUID.randomUUID().toString()
            )
        } else {
            // Covers a missing activity, a banner that is not ready, and a container never created
            // in init.
            listener?.onAdError(AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_NOT_READY))
        }
    }

    override fun isReady(): Boolean {
        val result = bannerView != null && isBannerLoaded
        if (result) setState(AdState.READY)
        return result
    }

    override fun describe(): String = StringDecoder.decode("", "")
}
