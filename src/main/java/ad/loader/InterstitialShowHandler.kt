package ad.loader

import ads.session.AdSlot
import analytics.ThinkingTracker
import strings.StringDecoder
import com.example.ad_lib.sdk.enums.AdErrorCode

/**
 * 插屏展示回调：拿到广告位时挂上 [InterstitialListener] 并调用其广告；为空时按初始化状态上报展示失败。
 */
@Suppress("unused")
internal class InterstitialShowHandler : (AdSlot?) -> Boolean {
    override fun invoke(slot: AdSlot?): Boolean {
        if (slot != null) {
            slot.loader = InterstitialListener()
            slot.ad?.show()
        } else {
            val initState = BannerAdController.initState
            val error = when (SdkInitStateMap.stateIndex[initState.ordinal]) {
                1 -> AdErrorCode.fromCode(10000017)
                2 -> AdErrorCode(
                    10000018,
                    String.format(
                        AdErrorCode.fromCode(10000018).message,
                        BannerAdController.placementKey
                    )
                )
                3 -> AdErrorCode.fromCode(10000003)
                else -> throw NoWhenBranchMatchedException()
            }
            AdManager.callback?.onInterstitialShowFail(error.message)
            ThinkingTracker.trackCode(
                error.code,
                StringDecoder.decode("", ""),
                error.message
            )
            AdManager.postDismissLoadingDialog()
            AdCache.loadPlacement(StringDecoder.decode("", ""))
        }
        return true
    }
}
