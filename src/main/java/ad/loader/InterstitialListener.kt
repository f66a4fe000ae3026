/*
 * Adapts interstitial session events to the host callback. Every event is dropped silently when
 * AdManager.callback is null.
 */
package ad.loader

import ads.session.AdCallback
import com.example.ad_lib.sdk.enums.AdErrorCode

/**
 * 把插屏的展示、展示失败、关闭事件转发给 [AdManager.callback]。
 */
internal class InterstitialListener : AdCallback {
    override fun onSuccess() {
        AdManager.callback?.onInterstitialShow()
    }

    override fun onError(code: AdErrorCode) {
        AdManager.callback?.onInterstitialShowFail(code.message)
    }

    /**
     * The Boolean value is ignored, and any result is reported as a close.
     */
    override fun onResult(value: Boolean) {
        AdManager.callback?.onInterstitialClose()
    }

}
