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
            BannerAdController.nativeAds.add(slot)
            slot.loader = NativeAdNotifier()
            slot.ad?.show()
        } else {
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
            val errorCode = when (BannerAdController.initState) {
                SdkInitState.NONE -> AdErrorCode.fromCode(10000017)
                SdkInitState.FAIL -> {
                    val placeKey = BannerAdController.placementKey
                    val code = AdErrorCode.fromCode(10000018)
                    AdErrorCode(10000018, String.format(code.message, placeKey))
                }
                else -> AdErrorCode.fromCode(10000003)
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
