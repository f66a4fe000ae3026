/*
 * Passes banner success, error and result events on to AdManager.callback as show, show-failed and
 * removed, and does nothing while it is null.
 */
package ad.loader

import ads.session.AdCallback
import com.example.ad_lib.sdk.enums.AdErrorCode

internal class BannerCallbackAdapter : AdCallback {

    override fun onSuccess() {
        AdManager.callback?.onBannerShow()
    }

    override fun onError(code: AdErrorCode) {
        AdManager.callback?.onBannerShowFail(code.message)
    }

    override fun onResult(fromWindow: Boolean) {
        AdManager.callback?.onBannerRemoved()
    }

}
