/*
 * Receives LevelPlay rewarded-ad events and turns them into state changes on the owning
 * RewardedAdController and calls on its listener. Load success and failure cancel the owner's
 * timer, set READY or FAILED, and report the time elapsed since startedAt. Display records
 * impression revenue, clears the rewarded flag and restarts startedAt. A reward sets the flag and
 * sends analytics, and close reads the flag to tell the listener whether a reward was earned. All
 * shared state lives on the owner, so the flag is only correct if display comes before reward and
 * reward before close.
 */
package ads.levelplay

import strings.StringDecoder as StringTable

import ad.loader.TextBuilder
import ad.loader.ArgumentChecks
import ad.loader.TextAppender

import ads.session.AdCountdown
import ads.session.AdState

import analytics.Logger
import analytics.ThinkingTracker

import android.os.Handler
import android.os.Looper

import com.example.ad_lib.sdk.enums.AdErrorCode
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * @Description LevelPlayRewardedAd 回调，广告事件回调处理器
 */
class RewardedAdCallback(
    val owner: RewardedAdController
) : LevelPlayRewardedAdListener {

    override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
        owner.auctionId = adInfo.auctionId
        // Cancelling here stops the load timer started in loadAd from also acting on a load that
        // already succeeded.
        owner.timer?.cancel() // 取消计时器
        owner.setState(AdState.READY)

        var revenue = adInfo.revenue
        // When the ad network matches the decoded name and reports exactly 0.0, 0.1 is stored
        // instead so loadRevenue is not zero; any other network or nonzero revenue is kept as
        // reported.
        if (StringTable.decode("", "") == adInfo.adNetwork && revenue == 0.0) {
            revenue = 0.1
        }
        owner.loadRevenue = revenue

        // Elapsed time is measured from startedAt, which loadAd set; for example, a load started
        // at 1000 ms that finishes at 3500 ms passes 2500 ms to AdCountdown.toSeconds.
        owner.listener?.onAdLoaded(adInfo.adNetwork, AdCountdown.toSeconds(System.currentTimeMillis() - owner.startedAt))
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        owner.timer?.cancel() // 取消计时器
        owner.setState(AdState.FAILED)
        owner.listener?.onAdFailed(
            error.errorCode,
            AdCountdown.toSeconds(System.currentTimeMillis() - owner.startedAt),
            error.errorMessage ?: StringTable.decode("", "")
        )
    }

    override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
        // Revenue captured by the impression listener takes precedence, and adInfo.revenue is used
        // only when no impression data has arrived for this show.
        owner.impressionRevenue = owner.impressionData?.revenue ?: adInfo.revenue
        // The flag is reset for each display so that a reward from an earlier show cannot make
        // this show's close report true.
        owner.rewarded = false
        owner.timer?.cancel() // 取消计时器

        //广告播放上报
        owner.listener?.reportAdRevenue(
            adInfo.adNetwork ?: StringTable.decode("", ""),
            owner.impressionRevenue,
            adInfo.adFormat ?: StringTable.decode("", ""),
            adInfo.placementName ?: StringTable.decode("", ""),
            adInfo.auctionId ?: UUID.randomUUID().toString()
        )
        // startedAt is restarted at display time, and loadAd sets it again before the next load.
        owner.startedAt = System.currentTimeMillis()
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
        owner.timer?.cancel() // 取消计时器
        owner.setState(AdState.FAILED)

        // The message is built from decoded fragments placed around the ad unit id, error code and
        // error message, and closes with a full-width parenthesis.
        owner.listener?.onAdError(
            AdErrorCode.create(
                AdErrorCode.CODE_SHOW_FAILED_AD_FAIL,
                StringTable.decode("", "") + error.adUnitId +
                        StringTable.decode("", "") + error.errorCode +
                        StringTable.decode("", "") + error.errorMessage + '\uFF09',
            )
        )
    }

    override fun onAdClicked(adInfo: LevelPlayAdInfo) {
        owner.listener?.onAdClicked(adInfo.adNetwork, owner.impressionRevenue)
    }

    override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
    }

    override fun onAdClosed(adInfo: LevelPlayAdInfo) {
        // Per-show data is cleared so the next show takes its revenue and auction id from its own
        // events.
        owner.impressionData = null
        owner.auctionId = null
        owner.timer?.cancel() // 取消计时器

        // 获取用户是否奖励
        if (!owner.rewarded) {
            // With no reward seen yet, reporting waits 300 ms on the main looper so a reward that
            // arrives just after close can still set the flag, because dispatchClosed reads it
            // only when the delay ends.
            Handler(Looper.getMainLooper()).postDelayed({
                dispatchClosed(owner)
            }, 300)
        } else {
            // The reward has already arrived, so true is reported at once.
            owner.listener?.onAdStateChanged(owner.rewarded)
        }
    }

    override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
        owner.rewarded = true

        owner.listener?.apply {
            val adNetwork = adInfo.adNetwork
            val value = owner.impressionRevenue
            // The log line holds the ad label, the network, a decoded separator and the impression
            // revenue.
            val logMessage = TextAppender.appendPair("", "", StringBuilder().append(state.getAdLabel()), adNetwork)
                .append(StringTable.decode("", ""))
                .append(value)
                .toString()
             Logger.debug(Logger.logTag, logMessage)

            val adType = state.config.type
            val adPosition = state.config.adPosition
            // CPM is revenue per impression times 1000, so 0.0025 becomes 2.5.
            val cpm = value * 1000

            ArgumentChecks.checkArgs(
                adPosition,
                TextBuilder.build("", "", adType, "", ""),
                "",
                "",
                adNetwork
            )

            // The detailed event is sent only when tracking is enabled, and a null SDK skips it
            // silently.
            if (ThinkingTracker.trackingEnabled) {
                //是否开启了 SDK 追踪功能
                try {
                    val properties = JSONObject().apply {
                        put(StringTable.decode("", ""), adType)
                        put(StringTable.decode("", ""), adPosition)
                        put(StringTable.decode("", ""), adNetwork)
                        put(StringTable.decode("", ""), cpm)
                    }
                    ThinkingTracker.getSdk()?.track(StringTable.decode("", ""), properties)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            // 仅当广告类型匹配时，额外上报一次
            if (state.config.type == StringTable.decode("", "")) {
                try {
                    val properties = JSONObject().apply {
                        put(StringTable.decode("", ""), cpm)
                    }
                    ThinkingTracker.getSdk()?.track(StringTable.decode("", ""), properties)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The flag is read at call time, which is what lets the delayed path see a late reward.
     */
    private fun dispatchClosed(owner: RewardedAdController) {
        owner.listener?.onAdStateChanged(owner.rewarded)
    }
}
