/*
 * Handles a reward-video show request. A slot gets a RewardVideoCallback and its ad is shown. With
 * no slot, the failure is chosen from the SDK init state, reported to the app callback and
 * ThinkingTracker, the loading dialog is dismissed and the placement is asked to load again.
 */
package ad.loader

import ads.session.AdSlot
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.sdk.enums.SdkInitState
import analytics.ThinkingTracker
import strings.StringDecoder

class RewardShowHandler : (AdSlot?) -> Boolean {
    override fun invoke(slot: AdSlot?): Boolean {
        if (slot != null) {
            slot.loader = RewardVideoCallback()
            slot.ad?.show()
        } else {
            // NONE and FAIL get their own errors, while INITIALIZING and SUCCESS both report
            // not-ready.
            val error = when (BannerAdController.initState) {
                SdkInitState.NONE -> AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_NOT_INIT)
                SdkInitState.FAIL -> {
                    val placeKey = BannerAdController.placementKey
                    val handle = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_INIT_FAIL)
                    AdErrorCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_INIT_FAIL, String.format(handle.message, placeKey))
                }
                else -> AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_NOT_READY)
            }
            AdManager.callback?.onRewardVideoShowFail(error.message)
            ThinkingTracker.trackCode(
                error.code,
                StringDecoder.decode("", ""),
                error.message
            )
            // AdJobsTest j7 expects loadingDialog to be null once the reward failure has fired.
            AdManager.postDismissLoadingDialog()
            AdCache.loadPlacement(StringDecoder.decode("", ""))
        }
        return true
    }
}
