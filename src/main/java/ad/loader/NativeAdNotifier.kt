package ad.loader

import ads.session.AdCallback
import com.example.ad_lib.sdk.enums.AdErrorCode

/**
 * Forwards native ad callbacks to AdManager.callback as show-fail, show and removed. Nothing
 * happens while that callback is null.
 */
class NativeAdNotifier : AdCallback {
    override fun onError(code: AdErrorCode) {
        AdManager.callback?.onNativeShowFail(code.message)
    }
    override fun onSuccess() {
        AdManager.callback?.onNativeShow()
    }
    /**
     * Reports a removal whatever the boolean value is.
     */
    override fun onResult(result: Boolean) {
        AdManager.callback?.onNativeRemoved()
    }
}
