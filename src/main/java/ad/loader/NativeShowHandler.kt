/*
 * Handles a native show request. A slot is recorded in nativeAds, given a NativeAdNotifier and
 * shown. With no slot, the failure is logged, sent to the app callback and tracked. Unlike the
 * interstitial and reward handlers, it neither dismisses a loading dialog nor asks for a reload.
 */
package ad.loader

import ads.session.AdSlot
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.sdk.enums.SdkInitState
import analytics.Logger
import analytics.ThinkingTracker
import strings.StringDecoder

class NativeShowHandler : (AdSlot?) -> Boolean {
    override fun invoke(slot: AdSlot?): Boolean {
        if (slot != null) {
            // Recording the slot lets hideNative find and remove it later; AdJobsTest j5 expects
            // this list empty after a hide.
            BannerAdController.nativeAds.add(slot)
            slot.loader = NativeAdNotifier()
            slot.ad?.show()
        } else {
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
            // INITIALIZING and SUCCESS both fall to else, so a slotless show after a successful
            // init reports the ad as not ready.
            val errorCode = when (BannerAdController.initState) {
                SdkInitState.NONE -> AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_NOT_INIT)
                SdkInitState.FAIL -> {
                    val placeKey = BannerAdController.placementKey
                    val code = AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_INIT_FAIL)
                    AdErrorCode(AdErrorCode.CODE_SHOW_FAILED_AD_SDK_INIT_FAIL, String.format(code.message, placeKey))
                }
                else -> AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_NOT_READY)
            }
            AdManager.callback?.onNativeShowFail(errorCode.message)
            ThinkingTracker.trackCode(
                errorCode.code,
                StringDecoder.decode("", ""),
                errorCode.message
            )
        }
        return true
    }
}
