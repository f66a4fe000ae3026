/*
 * Turns LevelPlay interstitial callbacks into updates on a shared LevelPlayInterstitial and
 * forwards them to its optional listener. Every callback except click and info-changed cancels the
 * shared timer. A load sets the state to LOADED, while a load failure, a display failure or a
 * close resets it to IDLE. Load timings are measured from the object's startedAt. Displayed
 * revenue is stored on the shared object so that a later click reports the same figure.
 */
package ads.levelplay

import strings.StringDecoder
import ads.session.AdCountdown
import ads.session.AdState
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
import java.util.UUID

class InterstitialAdListener(
    private val interstitialState: LevelPlayInterstitial,
) : LevelPlayInterstitialAdListener {

    override fun onAdLoaded(info: LevelPlayAdInfo) {
        interstitialState.auctionId = info.auctionId
        interstitialState.timer?.cancel()
        interstitialState.loadRevenue = info.revenue
        // A zero revenue reported by this particular network is replaced with a nominal value
        if (StringDecoder.decode("", "") == info.adNetwork && 0.0 == interstitialState.loadRevenue)
            interstitialState.loadRevenue = 0.1
        interstitialState.setState(AdState.LOADED)
        interstitialState.listener?.onAdLoaded(
            info.adNetwork,
            AdCountdown.toSeconds(
                System.currentTimeMillis() - interstitialState.startedAt
            )
        )
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        interstitialState.timer?.cancel()
        interstitialState.setState(AdState.IDLE)
        interstitialState.listener?.onAdFailed(
            error.errorCode,
            AdCountdown.toSeconds(
                System.currentTimeMillis() - interstitialState.startedAt
            ),
            error.errorMessage ?: StringDecoder.decode("", "")
        )
    }

    override fun onAdDisplayed(info: LevelPlayAdInfo) {
        // Revenue from impressionData is preferred. For example, 0.02 from impressionData wins
        // over 0.05 from info, and info.revenue is used only when impressionData or its revenue is
        // null.
        interstitialState.impressionRevenue = interstitialState.impressionData?.revenue ?: info.revenue
        interstitialState.timer?.cancel()
        interstitialState.listener?.reportAdRevenue(
            info.adNetwork ?: StringDecoder.decode("", ""),
            interstitialState.impressionRevenue,
            info.adFormat ?: StringDecoder.decode("", ""),
            info.placementName ?: StringDecoder.decode("", ""),
            info.auctionId ?: UUID.randomUUID().toString(),
        )
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
        interstitialState.timer?.cancel()
        interstitialState.setState(AdState.IDLE)
        // The message joins decoded text pieces with the error's ad unit id, code and message,
        // then ends with a full-width closing parenthesis. Because this is string concatenation, a
        // null errorMessage appears as the text null.
        interstitialState.listener?.onAdError(
            AdErrorCode.create(
                AdErrorCode.CODE_SHOW_FAILED_AD_FAIL,
                StringDecoder.decode("", "") + error.adUnitId + StringDecoder.decode("", "")
                        + error.errorCode + StringDecoder.decode("", "") + error.errorMessage + '）',
            )
        )
    }

    override fun onAdInfoChanged(info: LevelPlayAdInfo) {}

    override fun onAdClicked(info: LevelPlayAdInfo) {
        // This reports the impressionRevenue last stored by onAdDisplayed, not the revenue carried
        // by this click's info.
        interstitialState.listener?.onAdClicked(
            info.adNetwork,
            interstitialState.impressionRevenue,
        )
    }

    override fun onAdClosed(info: LevelPlayAdInfo) {
        interstitialState.timer?.cancel()
        interstitialState.setState(AdState.IDLE)
        interstitialState.listener?.onAdStateChanged(true)
    }
}
