/*
 * Keeps ad-unit configs grouped by type and the shared banner and native display state, and shows
 * and tears down banners and native ads. showBanner first checks the short-screen and ban rules.
 * It then tears down the current banner through destroyBanner and shows the top-ranked cached
 * slot, or reports a failure chosen by initState. destroyNativeAds resets each slot in nativeAds
 * and empties the list. All state lives on this one object, so every caller shares the same slot,
 * flags and lists.
 */
package ad.loader

import ads.levelplay.LevelPlayBannerAd
import ads.levelplay.NativeAdController
import ads.session.AdNetwork
import ads.session.AdSlot
import ads.session.AdState
import ads.session.NativeAd
import ads.session.BannerAd
import analytics.Logger
import analytics.ScreenUtils
import analytics.ThinkingTracker
import android.view.View
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.sdk.enums.SdkInitState
import strings.StringDecoder

/**
 * 管理 banner 与原生广告的生命周期和缓存。
 */
internal object BannerAdController {

    val networkLoaders = mutableMapOf<String, AdNetwork>()
    /**
     * Config beans grouped by their type string; addConfig appends in arrival order and keeps
     * duplicates.
     */
    val configsByType = mutableMapOf<String, MutableList<AdConfigBean>>()

    var initState = SdkInitState.NONE
    var placementKey = StringDecoder.decode("", "")

    @Volatile var bannerLocation = 0

    /**
     * The slot last chosen by showBanner; destroyBanner reads it but never sets it back to null.
     */
    var currentSlot: AdSlot? = null
    var checkShortDevice = false

    @Volatile var nativeShowRequested = false

    var nativeLocation = 0
    var nativeLeftRightPadding = 0
    var nativeTopBottomPadding = 0

    /**
     * Native slots that destroyNativeAds tears down and then removes.
     */
    val nativeAds = mutableListOf<AdSlot>()

    fun addConfig(bean: AdConfigBean) {
        val key = bean.type
        // The list is created only the first time a type is seen, so a second bean of the same
        // type is appended rather than replacing the first.
        if (key !in configsByType) {
            configsByType[key] = mutableListOf()
        }
        configsByType[key]?.add(bean)
    }

    fun showBanner(location: Int, checkShortDevice: Boolean) {
        this.checkShortDevice = checkShortDevice

        // With the flag set, a short screen ends the call with only a log entry: no fail callback
        // and no tracking.
        if (checkShortDevice && ScreenUtils.isShortScreen(AdManager.currentActivityRef.get())) {
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
            return
        }

        // A banned banner reports the remove-ad code to the callback and to tracking before the
        // existing banner is touched.
        if (AdManager.isAdBanned(AdBanType.BANNER)) {
            val errorCode = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_REMOVE_AD)
            Logger.error(Logger.logTag, StringDecoder.decode("", "") + errorCode.message)
            AdManager.callback?.onBannerShowFail(errorCode.message)
            ThinkingTracker.trackCode(errorCode.code, StringDecoder.decode("", ""), errorCode.message)
            return
        }

        // The old banner is torn down before the new location is stored, even when no cached ad
        // will replace it.
        destroyBanner()
        bannerLocation = location

        // 从缓存中按优先级排序，只取最靠前的一个
        val cached = AdCache.pending[StringDecoder.decode("", "")]
        // sortedWith returns a new list, so the cache keeps its order; take(1) leaves at most one
        // candidate, e.g. three cached slots give only the first after sorting.
        val candidates = if (cached != null && cached.isNotEmpty()) {
            cached.sortedWith(ChainedComparator(RecordComparator())).take(1)
        } else {
            null
        }
        when {
            candidates != null && candidates.isNotEmpty() -> {
                // Always true here, because take(1) on a non-empty list yields exactly one
                // element.
                if (candidates.size == 1) {
                    currentSlot = candidates[0]
                    currentSlot?.ad?.displayRequested = true
                    currentSlot?.let {
                        it.loader = BannerCallbackAdapter()
                        it.ad?.show()
                    }
                }
            }
            else -> {
                // 缓存为空：直接给出 fail 文案，不拉新单
                val errorCode = when (initState) {
                    // Not started and still initialising both map to the not-initialised code.
                    SdkInitState.NONE, SdkInitState.INITIALIZING ->
                        AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_NOT_INIT)
                    // An init failure formats placementKey into that code's message template.
                    SdkInitState.FAIL ->
                        AdErrorCode(
                            AdErrorCode.CODE_SHOW_FAILED_AD_SDK_INIT_FAIL,
                            String.format(AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_INIT_FAIL).message, placementKey)
                        )
                    // The SDK is ready but nothing is cached, so the not-ready code is reported
                    // and no new load is started.
                    SdkInitState.SUCCESS ->
                        AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_NOT_READY)
                }
                AdManager.callback?.onBannerShowFail(errorCode.message)
                ThinkingTracker.trackCode(errorCode.code, StringDecoder.decode("", ""), errorCode.message)
            }
        }
    }

    fun destroyBanner() {
        // Only a BannerAd is reset; no slot or another ad type makes this a no-op, and currentSlot
        // keeps its value.
        val slot = currentSlot
        val ad = slot?.ad
        if (ad is BannerAd) {
            ad.displayRequested = false
            val banner = ad as LevelPlayBannerAd
            banner.bannerContainer?.removeAllViews()
            banner.bannerContainer?.visibility = View.GONE
            banner.bannerView?.destroy()
            banner.bannerView = null
            banner.isBannerLoaded = false
            // Returns the ad to IDLE and tells its listener that it is no longer shown.
            banner.setState(AdState.IDLE)
            banner.listener?.onAdStateChanged(false)
        }
    }

    fun destroyNativeAds() {
        nativeShowRequested = false
        for (slot in nativeAds) {
            // Each slot is reset inside its own try, so a failure is logged and the remaining
            // slots are still processed.
            try {
                val ad = slot.ad
                if (ad is NativeAd) {
                    val nativeController = ad as NativeAdController
                    nativeController.shown = false
                    nativeController.adContainer?.removeAllViews()
                    nativeController.adContainer?.visibility = View.GONE
                    nativeController.unregisterViews()
                    nativeController.nativeAd?.destroyAd()
                    nativeController.nativeAd = null
                    nativeController.setState(AdState.IDLE)
                    nativeController.listener?.onAdStateChanged(false)
                }
            } catch (e: Exception) {
                Logger.error(Logger.logTag, StringDecoder.decode("", "") + e.message)
            }
        }
        // Emptied after the loop, including slots whose reset threw and slots that were not
        // NativeAd.
        nativeAds.clear()
    }
}

/** The registry of ad-unit configs, network loaders and banner/native display state: [BannerAdController]. */
internal typealias AdRegistry = BannerAdController
