/*
 * A singleton network whose load runs startAds on an IO coroutine only while initialized is false,
 * and whose isReady reports that flag. Every ad factory here returns null.
 */
package ads.startup

import ads.session.AdCountdown
import ads.session.AdNetwork
import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdLoader : AdNetwork() {
    /**
     * load reads this to skip startup and isReady returns it, but nothing in this object sets it.
     */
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
