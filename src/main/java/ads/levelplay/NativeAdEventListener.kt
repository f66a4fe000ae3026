/*
 * Relays LevelPlay native ad events into a shared NativeAdController and an optional
 * AdEventReporter. A load stores the ad and its auction id, cancels the timer, marks the state
 * LOADED, records load revenue and reports the time elapsed since startedAt. If a show was
 * requested before the ad arrived, the ad is shown at once. A load failure resets the state to
 * IDLE. Each impression fixes the revenue that later clicks report, then starts the controller's
 * refresh countdown.
 */
package ads.levelplay

import strings.StringDecoder
import ads.session.AdEventReporter
import ads.session.AdCountdown
import ads.session.AdState
import analytics.Logger
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import java.util.UUID

class NativeAdEventListener(
    private val callback: AdEventReporter?,
    private val adState: NativeAdController,
) : LevelPlayNativeAdListener {

    override fun onAdLoaded(ad: LevelPlayNativeAd?, info: AdInfo?) {
        adState.auctionId = info?.auctionId
        adState.nativeAd = ad
        adState.timer?.cancel()
        adState.setState(AdState.LOADED)
        adState.loadRevenue = info?.revenue ?: 0.0
        // A zero revenue reported by this particular network is replaced with a nominal value
        if (StringDecoder.decode("", "") == info?.adNetwork && 0.0 == adState.loadRevenue)
            adState.loadRevenue = 0.1
        callback?.onAdLoaded(
            info?.adNetwork ?: StringDecoder.decode("", ""),
            AdCountdown.toSeconds(
                System.currentTimeMillis() - adState.startedAt
            )
        )
        // The flag is cleared before show(), so a later load will not show the ad again unless a
        // new request sets the flag.
        if (adState.showRequested) {
            adState.showRequested = false
            adState.show()
        }
    }

    override fun onAdLoadFailed(ad: LevelPlayNativeAd?, error: IronSourceError?) {
        Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        adState.timer?.cancel()
        adState.setState(AdState.IDLE)
        callback?.onAdFailed(
            error?.errorCode ?: 0,
            AdCountdown.toSeconds(
                System.currentTimeMillis() - adState.startedAt
            ),
            error?.errorMessage ?: StringDecoder.decode("", "")
        )
    }

    override fun onAdClicked(ad: LevelPlayNativeAd?, info: AdInfo?) {
        callback?.onAdClicked(
            info?.adNetwork ?: StringDecoder.decode("", ""),
            adState.impressionRevenue
        )
    }

    override fun onAdImpression(ad: LevelPlayNativeAd?, info: AdInfo?) {
        // Revenue from auction-matched impressionData is preferred. When neither impressionData
        // nor info supplies a revenue, 0.0 is used.
        adState.impressionRevenue = adState.impressionData?.revenue ?: (info?.revenue ?: 0.0)
        callback?.reportAdRevenue(
            info?.adNetwork ?: StringDecoder.decode("", ""),
            adState.impressionRevenue,
            StringDecoder.decode("", ""),
            info?.instanceName ?: StringDecoder.decode("", ""),
            info?.auctionId ?: UUID.randomUUID().toString()
        )
        // The countdown starts only after the revenue report, once per impression callback.
        adState.startRefreshCountdown()
    }
}
