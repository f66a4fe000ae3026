/*
 * Sends an AdjustEvent to the Adjust SDK only after AdManager reports Adjust as started, and
 * writes a debug log line for each outcome.
 */
package com.example.ad_lib.sdk

import strings.StringDecoder
import ad.loader.AdManager
import analytics.GsonHelper
import analytics.Logger
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

object AdjustTrackUtils {

    /**
     * 触发 Adjust 的 Event
     * @param adjustEvent AdjustEvent
     */
    fun trackEvent(adjustEvent: AdjustEvent?) {
        // Events that arrive before start are dropped rather than queued, unlike the cache kept by
        // StatisticsUtils.
        if (!AdManager.adjustStarted) {
            Logger.debug(
                Logger.logTag,
                StringDecoder.decode("", "")
            )
            return
        }
        if (adjustEvent != null) {
            Adjust.trackEvent(adjustEvent)
            // GsonHelper serializes the event only for the log, after it has already been sent.
            Logger.debug(
                Logger.logTag,
                StringDecoder.decode("", "") + GsonHelper.toJson(adjustEvent)
            )
        } else {
            Logger.debug(
                Logger.logTag,
                StringDecoder.decode("", "")
            )
        }
    }

}
