package ad.loader

import ad.loader.AdListener
import com.example.ad_lib.sdk.enums.AdErrorCode

internal class BannerCallbackAdapter : AdListener {

    override fun onShow() {
        AdManager.callback?.onBannerShow()
    }

    override fun onShowFailed(code: AdErrorCode) {
        AdManager.callback?.onBannerShowFail(code.message)
    }

    override fun onRemove(fromWindow: Boolean) {
        AdManager.callback?.onBannerRemoved()
    }

}
