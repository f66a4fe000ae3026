package ads.startup

import ads.session.AdCountdown
import ads.session.AdProvider
import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AdLoader : AdProvider() {
    var initialized = false

    override fun load(activity: Activity, placementName: String) {
        if (!initialized) {
            CoroutineScope(Dispatchers.IO).launch {
                LoadAdCoroutine(activity)
            }
        }
    }

    override fun isReady(): Boolean = initialized

    override fun getPrimaryConfig(): AdCountdown? = null
    override fun getSecondaryConfig(): AdCountdown? = null
    override fun getTertiaryConfig(): AdCountdown? = null
    override fun getQuaternaryConfig(): AdCountdown? = null
}
