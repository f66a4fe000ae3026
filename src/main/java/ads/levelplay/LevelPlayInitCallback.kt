/*
 * Receives the LevelPlay init result and records it in BannerAdController's init state and in
 * tracking. A failure stores an error text and calls LevelPlayNetwork.load again until the shared
 * retry counter reaches 5. A success marks the network initialized and loads ad configs.
 */
package ads.levelplay

import strings.StringDecoder
import ad.loader.AdCache
import ad.loader.BannerAdController
import analytics.Logger
import analytics.ThinkingTracker
import android.app.Activity
import com.example.ad_lib.sdk.enums.SdkInitState
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener

class LevelPlayInitCallback(
    val activity: Activity,
    val appKey: String
) : LevelPlayInitListener {

    override fun onInitFailed(error: LevelPlayInitError) {
        BannerAdController.initState = SdkInitState.FAIL
        // The failure text is built from the error code and message and is stored in placementKey.
        BannerAdController.placementKey = StringDecoder.decode("", "") + error.errorCode +
            StringDecoder.decode("", "") + error.errorMessage
        ThinkingTracker.trackDetailed(error.errorCode, StringDecoder.decode("", ""), error.errorMessage, false)

        // 失败后重新初始化，计数达到 5 时停止并清零
        LevelPlayNetwork.initRetryCount++
        if (LevelPlayNetwork.initRetryCount < 5) {
            // The counter is incremented before this check, so failures 1 to 4 each trigger a
            // retry and the 5th failure stops it, giving 5 attempts in all.
            Logger.debug(
                Logger.logTag,
                StringDecoder.decode("", "") + LevelPlayNetwork.initRetryCount +
                    StringDecoder.decode("", "") + error.errorMessage
            )
            // On a retry, initInProgress is already true, so only LevelPlay init runs again and
            // the ad-quality SDK is not initialized a second time.
            LevelPlayNetwork.load(activity, appKey)
        } else {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            // Resetting to zero lets a later manual load start a fresh series of 5 attempts.
            LevelPlayNetwork.initRetryCount = 0
        }
    }

    override fun onInitSuccess(configuration: LevelPlayConfiguration) {
        BannerAdController.initState = SdkInitState.SUCCESS
        // Clears the error text that a failed attempt may have left.
        BannerAdController.placementKey = ""
        // Makes LevelPlayNetwork.isReady return true and makes later load calls return at once.
        LevelPlayNetwork.initialized = true
        Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        // Ad configs are loaded only after init succeeds.
        AdCache.loadConfigs()
        ThinkingTracker.trackDetailed(0, StringDecoder.decode("", ""), "", true)
    }
}
