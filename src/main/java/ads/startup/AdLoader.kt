package ads.startup

import ads.session.AdCountdown
import ads.session.AdLoader as AdProvider
import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdLoader : AdProvider() {
    var initialized = false

    override fun load(activity: Activity, appKey: String) {
        if (!initialized) {
            CoroutineScope(Dispatchers.IO).launch {
                startAds()
            }
        }
    }

    override fun isReady(): Boolean = initialized

    override fun createBannerAd(): AdCountdown? = null
    override fun createInterstitialAd(): AdCountdown? = null
    override fun createRewardedAd(): AdCountdown? = null
    override fun createNativeAd(): AdCountdown? = null
}
