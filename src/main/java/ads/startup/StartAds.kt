/*
 * Sets the loader's initialised flag before the suspending config load, so the flag already holds
 * during that load.
 */
package ads.startup

import ad.loader.AdCache
import analytics.Logger
import strings.StringDecoder

/**
 * 异步开始广告加载
 */
suspend fun startAds() {
    AdLoader.initialized = true
    val msg = StringDecoder.decode("", "")
    Logger.debug(Logger.logTag, msg)

    AdCache.loadConfigs()
}
