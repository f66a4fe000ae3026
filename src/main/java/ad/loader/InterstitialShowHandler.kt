/*
 * Decides what a show request does with the interstitial slot it gets. With a slot, an
 * InterstitialListener is attached and the ad is shown. With none, the failure goes to the app
 * callback and ThinkingTracker, the loading dialog is dismissed and the placement is asked to load
 * again. It always returns true.
 */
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
            // SdkInitStateMap.stateIndex turns the init state's ordinal into a branch number, and
            // an unmapped number throws. Example: index 2 builds the init-failure error with
            // BannerAdController.placementKey formatted into its message.
            val error = when (SdkInitStateMap.stateIndex[initState.ordinal]) {
                1 -> AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_NOT_INIT)
                2 -> AdErrorCode(
                    AdErrorCode.CODE_SHOW_FAILED_AD_SDK_INIT_FAIL,
                    String.format(
                        AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_INIT_FAIL).message,
                        BannerAdController.placementKey
                    )
                )
                3 -> AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_NOT_READY)
                else -> throw NoWhenBranchMatchedException()
            }
            AdManager.callback?.onInterstitialShowFail(error.message)
            ThinkingTracker.trackCode(
                error.code,
                StringDecoder.decode("", ""),
                error.message
            )
            // Dismissing the dialog before the reload means a failed show never leaves the loading
            // dialog on screen.
            AdManager.postDismissLoadingDialog()
            AdCache.loadPlacement(StringDecoder.decode("", ""))
        }
        return true
    }
}
