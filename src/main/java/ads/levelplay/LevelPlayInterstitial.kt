/*
 * Loads and shows a LevelPlay interstitial. loadAd checks the id and the LOADING state, starts the
 * timer, then on the UI thread re-registers the impression listener and builds a new
 * LevelPlayInterstitialAd whose callbacks go to InterstitialAdListener. When no activity exists,
 * it undoes LOADING and reports a fill failure at once. show() and isReady depend on the SDK's own
 * isAdReady.
 */
package ads.levelplay

import strings.StringDecoder
import ad.loader.AdManager
import ads.session.AdEventReporter
import ads.session.AdState
import ads.session.InterstitialAd
import analytics.Logger
import analytics.ThreadUtils
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd

/**
 * IronSource LevelPlay 插屏广告控制器
 * 继承 InterstitialAd，基于 LevelPlayInterstitialAd 实现
 */
class LevelPlayInterstitial : InterstitialAd() {

    var interstitialAd: LevelPlayInterstitialAd? = null
    var auctionId: String? = null
    var impressionData: LevelPlayImpressionData? = null

    /**
     * A single instance is kept so that the remove call in loadInterstitial matches the listener
     * that was registered earlier.
     */
    val impressionListener = ImpressionDataListener(this)

    override fun load() {
        adId?.let { loadAd(it, listener) }
    }

    override fun loadAd(adId: String, listener: AdEventReporter?) {
        this.adId = adId
        this.listener = listener

        if (adId.isEmpty()) {
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
            return
        }

        if (state == AdState.LOADING) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            return
        }

        startTimer()
        setState(AdState.LOADING)
        startedAt = System.currentTimeMillis()

        // The activity is only checked here; the ad object is built from the id alone.
        val hasActivity = AdManager.currentActivityRef.get() != null

        if (hasActivity) {
            ThreadUtils.runOnUiThread {
                loadInterstitial(adId)
            }
            // Reported right after the work is posted to the UI thread, so it can come before the
            // load actually starts.
            listener?.reportLoadRequested()
        } else {
            // Undoes the LOADING setup: cancels the timer and returns to IDLE, so a later loadAd
            // is not blocked by the LOADING check.
            timer?.cancel()
            setState(AdState.IDLE)
            val error = AdErrorCode.fromCode(AdErrorCode.CODE_FILL_FAILED_ACTIVITY_NULL)
            listener?.onAdFailed(error.code, 0, error.message)
        }
    }

    private fun loadInterstitial(adId: String) {
        LevelPlay.removeImpressionDataListener(impressionListener)
        LevelPlay.addImpressionDataListener(impressionListener)
        // Every load builds a new ad object and drops the reference to the previous one.
        interstitialAd = LevelPlayInterstitialAd(adId).apply {
            setListener(InterstitialAdListener(this@LevelPlayInterstitial))
        }
        interstitialAd?.loadAd()
    }

    override fun show() {
        if (isReady()) {
            val activity = AdManager.currentActivityRef.get()
            val ad = interstitialAd
            if (activity != null && ad != null) {
                // Without a current activity, nothing is shown and no error is reported.
                ad.showAd(activity)
            }
        } else {
            listener?.onAdError(AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_NOT_READY))
        }
    }

    override fun isReady(): Boolean {
        // A null ad gives false, because null == true is false.
        val result = interstitialAd?.isAdReady() == true
        if (result) setState(AdState.READY)
        return result
    }

    override fun describe(): String = StringDecoder.decode("", "")
}
