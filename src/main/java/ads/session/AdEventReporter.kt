/*
 * Turns ad lifecycle callbacks for one AdSlot into updates on that slot and into analytics events.
 * Load results set the slot's network, label, timestamp, shown flag and retry count, notify its
 * loader or listener, and for some failures launch retryLoad on the main dispatcher. Most
 * callbacks write a debug log and, when ThinkingTracker logging or tracking is enabled, a JSON
 * event through the ThinkingTracker SDK. reportAdRevenue is the heaviest path: it updates the
 * slot, bumps counters in PrefsManager, posts to ThinkingTracker, EventReporter, Adjust, Firebase
 * and the Facebook app-events logger, and keeps running revenue sums per threshold across calls in
 * preferences.
 */
package ads.session

import ad.loader.AdManager
import ad.loader.AdStrings
import ad.loader.ArgumentChecks
import ad.loader.StringAppender
import ad.loader.TextAppender
import ad.loader.TextBuilder
import ad.report.EventReporter
import analytics.Logger
import analytics.PrefsManager
import analytics.ThinkingTracker
import app.config.Constants
import app.init.NetworkTimeManager
import strings.StringDecoder

import android.os.Bundle
import android.text.TextUtils

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.example.ad_lib.sdk.bean.Event
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.facebook.FacebookSdk
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own; each method reads and mutates the AdSlot given here, so its effects
 * are visible to any other code holding that same slot.
 */
class AdEventReporter(val state: AdSlot) {

    /**
     * Logs the label, code and message, forwards the error to the slot's loader if there is one,
     * retries only for CODE_SHOW_FAILED_AD_FAIL, then reports the code with the slot's type
     * through ThinkingTracker.trackCode.
     */
    fun onAdError(errorCode: AdErrorCode) {
        val msg = "${state.getAdLabel()}${StringDecoder.decode("", "")}${errorCode.code}${StringDecoder.decode("", "")}${errorCode.message}"
        Logger.debug(Logger.logTag, msg)

        state.loader?.onError(errorCode)

        if (errorCode.code == AdErrorCode.CODE_SHOW_FAILED_AD_FAIL) {
            // A new scope on the main dispatcher lets retryLoad run after this method returns;
            // nothing here awaits or cancels it.
            CoroutineScope(Dispatchers.Main).launch {
                retryLoad(state)
            }
        }

        val type = state.config.type
        // trackCode runs for every error, retried or not, and is not gated by logEnabled.
        ThinkingTracker.trackCode(errorCode.code, type, errorCode.message)
    }

    fun onAdFailed(errorCode: Int, loadSeconds: Int, errorMsg: String) {
        // The log line is assembled through the appender helpers from label, errorCode, errorMsg
        // and loadSeconds, in that order.
        val msg = StringAppender.appendWithIndex(
            "", "",
            TextAppender.appendPair(
                "", "",
                StringAppender.appendWithIndex("", "", StringBuilder().append(state.getAdLabel()), errorCode),
                errorMsg
            ),
            loadSeconds
        ).append(StringDecoder.decode("", "")).toString()
        Logger.debug(Logger.logTag, msg)

        // Clearing adNetwork and storing code plus message in label leaves the slot with no loaded
        // network and a failure reason; onAdLoaded clears the label again.
        state.adNetwork = ""
        state.label = TextBuilder.buildString(
            "", "",
            StringAppender.appendWithIndex("", "", StringBuilder(), errorCode),
            errorMsg
        )

        // Every failure launches a retry except for slots whose type equals this decoded value.
        if (StringDecoder.decode("", "") != state.config.type) {
            CoroutineScope(Dispatchers.Main).launch {
                retryLoad(state)
            }
        }

        val type = state.config.type
        val adPosition = state.config.adPosition
        ArgumentChecks.checkArgs(adPosition, TextBuilder.build("", "", type, "", ""), "", "", errorMsg)
        // The failure event is sent only when ThinkingTracker logging is on and getSdk() returns
        // an instance; a JSONException from put is printed and that event is dropped.
        if (ThinkingTracker.logEnabled) {
            try {
                val eventData = JSONObject().apply {
                    put(StringDecoder.decode("", ""), type)
                    put(StringDecoder.decode("", ""), adPosition)
                    put(StringDecoder.decode("", ""), loadSeconds)
                    put(StringDecoder.decode("", ""), errorCode)
                    put(StringDecoder.decode("", ""), errorMsg)
                }
                ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), eventData)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Records a successful load, resets the slot for a fresh ad, calls the listener with true and
     * sends a load event.
     */
    fun onAdLoaded(adNetwork: String, loadSeconds: Int) {
        val builder = StringBuilder().append(state.getAdLabel())
            .append(StringDecoder.decode("", "")).append(adNetwork)
            .append('\uff0c')
        val msg = StringAppender.appendWithIndex("", "", builder.append(state.ad?.impressionRevenue), loadSeconds)
            .append(StringDecoder.decode("", "")).toString()
        Logger.debug(Logger.logTag, msg)

        // Clearing label drops any failure reason left by onAdFailed; createdAt is wall-clock
        // milliseconds of this load; retryCount returns to 0 so failure counting starts over.
        state.adNetwork = adNetwork
        state.label = ""
        state.createdAt = System.currentTimeMillis()
        state.ad?.shown = false
        state.retryCount = 0

        // The listener is invoked only if still set; reportAdRevenue sets it to null, so a later
        // load won't reach the old listener unless it is assigned again.
        state.listener?.invoke(true)

        val type = state.config.type
        val adPosition = state.config.adPosition
        ArgumentChecks.checkArgs(adPosition, TextBuilder.build("", "", type, "", ""), "", "", adNetwork)
        if (ThinkingTracker.logEnabled) {
            try {
                val eventData = JSONObject().apply {
                    put(StringDecoder.decode("", ""), type)
                    put(StringDecoder.decode("", ""), adPosition)
                    put(StringDecoder.decode("", ""), adNetwork)
                    put(StringDecoder.decode("", ""), loadSeconds)
                }
                ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), eventData)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Marks the ad as not shown, passes isFinish to the loader, then calls reload, so the loader
     * is notified before state.reload() runs.
     */
    fun onAdStateChanged(isFinish: Boolean) {
        val msg = "${state.getAdLabel()}${StringDecoder.decode("", "")}$isFinish"
        Logger.debug(Logger.logTag, msg)

        state.ad?.shown = false
        state.loader?.onResult(isFinish)
        state.reload()
    }

    /**
     * Sends a load-request event carrying only type and position; it changes no slot state.
     */
    fun reportLoadRequested() {
        val msg = "${state.getAdLabel()}${StringDecoder.decode("", "")}"
        Logger.debug(Logger.logTag, msg)

        val type = state.config.type
        val adPosition = state.config.adPosition
        if (ThinkingTracker.logEnabled) {
            try {
                val eventData = JSONObject().apply {
                    put(StringDecoder.decode("", ""), type)
                    put(StringDecoder.decode("", ""), adPosition)
                }
                ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), eventData)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * revenue is taken as the raw amount: ThinkingTracker receives revenue * 1000, while
     * EventReporter, Adjust, Firebase and Facebook receive it unchanged.
     */
    fun reportAdRevenue(
        adNetwork: String?,
        revenue: Double,
        adFormat: String?,
        placement: String?,
        revenueSource: String
    ) {
        ArgumentChecks.checkArgs(adFormat, TextBuilder.build("", "", adNetwork, "", ""), "", "", placement)
        val msg = TextAppender.appendPair("", "", StringBuilder().append(state.getAdLabel()), adNetwork)
            .append(StringDecoder.decode("", "")).append(revenue).toString()
        Logger.debug(Logger.logTag, msg)

        // The loader is told of success first, then the listener is dropped so no load callback
        // reaches it, and the ad stays marked shown until onAdLoaded or onAdStateChanged set it
        // back to false.
        state.loader?.onSuccess()

        state.listener = null

        state.ad?.shown = true

        // For one decoded slot type, a daily show counter is read, using 0 when the key or the
        // preferences are missing, and written back incremented, e.g. 4 becomes 5.
        if (StringDecoder.decode("", "") == state.config.type) {
            val prefs = PrefsManager.getInstance()
            val key = PrefsManager.dailyInterShowCountKey
            val current = prefs.getPreferences()?.getInt(key, 0) ?: 0
            val count = current + 1
            PrefsManager.getInstance().put(key, count)
            Logger.debug(Logger.logTag, StringDecoder.decode("", "") + count)
        }

        // For either of two decoded types, the loading dialog is dismissed through AdManager.
        if (StringDecoder.decode("", "") == state.config.type
            || StringDecoder.decode("", "") == state.config.type
        ) {
            AdManager.postDismissLoadingDialog()
        }

        // Per-type reporting, not gated by any tracking flag: each non-empty branch sends a
        // ThinkingTracker event with revenue * 1000 (0.0025 becomes 2.5) and an Event to
        // EventReporter with the raw revenue. Branches are matched in order, the first match wins,
        // and unmatched types send nothing here.
        when (state.config.type) {
            StringDecoder.decode("", "") -> {
                val adPosition = state.config.adPosition
                ArgumentChecks.checkArgs(adPosition, TextBuilder.build("", "", revenueSource, "", ""), "", "", adNetwork)
                try {
                    val eventData = JSONObject().apply {
                        put(StringDecoder.decode("", ""), revenue * 1000)
                        put(StringDecoder.decode("", ""), revenueSource)
                        put(StringDecoder.decode("", ""), adPosition)
                        put(StringDecoder.decode("", ""), adNetwork)
                    }
                    ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), eventData)

                    // Positional arguments: id 0, a random UUID, a decoded event name, calibrated
                    // network time, the current level id, then position, network, revenue and
                    // source; all other fields are null.
                    val event = Event(
                        0L, UUID.randomUUID().toString(), StringDecoder.decode("", ""),
                        NetworkTimeManager.getCalibratedTime(), null, AdManager.currentLevelId,
                        null, null, null, adPosition, adNetwork, revenue,
                        revenueSource, null, null, null, null, null, null,
                        null, null, null,
                        null, null, null, null
                    )
                    EventReporter.reportEvent(event)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            StringDecoder.decode("", "") -> {
                val adPosition = state.config.adPosition
                ArgumentChecks.checkArgs(adPosition, TextBuilder.build("", "", revenueSource, "", ""), "", "", adNetwork)
                try {
                    // This branch sends only value and source to ThinkingTracker, without position
                    // or network, though its Event still carries both.
                    val eventData = JSONObject().apply {
                        put(StringDecoder.decode("", ""), revenue * 1000)
                        put(StringDecoder.decode("", ""), revenueSource)
                    }
                    ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), eventData)

                    val event = Event(
                        0L, UUID.randomUUID().toString(), StringDecoder.decode("", ""),
                        NetworkTimeManager.getCalibratedTime(), null, AdManager.currentLevelId,
                        null, null, null, adPosition, adNetwork, revenue,
                        revenueSource, null, null, null, null, null, null,
                        null, null, null,
                        null, null, null, null
                    )
                    EventReporter.reportEvent(event)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            StringDecoder.decode("", "") -> {
                val adPosition = state.config.adPosition
                ArgumentChecks.checkArgs(adPosition, TextBuilder.build("", "", revenueSource, "", ""), "", "", adNetwork)
                try {
                    val eventData = JSONObject().apply {
                        put(StringDecoder.decode("", ""), revenue * 1000)
                        put(StringDecoder.decode("", ""), revenueSource)
                        put(StringDecoder.decode("", ""), adPosition)
                        put(StringDecoder.decode("", ""), adNetwork)
                    }
                    ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), eventData)

                    val event = Event(
                        0L, UUID.randomUUID().toString(), StringDecoder.decode("", ""),
                        NetworkTimeManager.getCalibratedTime(), null, AdManager.currentLevelId,
                        null, null, null, adPosition, adNetwork, revenue,
                        revenueSource, null, null, null, null, null, null,
                        null, null, null,
                        null, null, null, null
                    )
                    EventReporter.reportEvent(event)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            StringDecoder.decode("", "") -> {
            }
            StringDecoder.decode("", "") -> {
                val adPosition = state.config.adPosition
                ArgumentChecks.checkArgs(adPosition, TextBuilder.build("", "", revenueSource, "", ""), "", "", adNetwork)
                try {
                    val eventData = JSONObject().apply {
                        put(StringDecoder.decode("", ""), revenue * 1000)
                        put(StringDecoder.decode("", ""), revenueSource)
                        put(StringDecoder.decode("", ""), adPosition)
                        put(StringDecoder.decode("", ""), adNetwork)
                    }
                    ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), eventData)

                    val event = Event(
                        0L, UUID.randomUUID().toString(), StringDecoder.decode("", ""),
                        NetworkTimeManager.getCalibratedTime(), null, AdManager.currentLevelId,
                        null, null, null, adPosition, adNetwork, revenue,
                        revenueSource, null, null, null, null, null, null,
                        null, null, null,
                        null, null, null, null
                    )
                    EventReporter.reportEvent(event)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        // A summary event for every type, gated by trackingEnabled rather than logEnabled, carries
        // the same value of revenue * 1000.
        val type = state.config.type
        val adPosition = state.config.adPosition
        val value = revenue * 1000
        ArgumentChecks.checkArgs(adPosition, TextBuilder.build("", "", type, "", ""), "", "", adNetwork)
        if (ThinkingTracker.trackingEnabled) {
            try {
                val eventData = JSONObject().apply {
                    put(StringDecoder.decode("", ""), type)
                    put(StringDecoder.decode("", ""), adPosition)
                    put(StringDecoder.decode("", ""), adNetwork)
                    put(StringDecoder.decode("", ""), value)
                    put(StringDecoder.decode("", ""), revenueSource)
                }
                ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), eventData)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val unitPosition = state.config.adPosition
        ArgumentChecks.checkArgs(adNetwork, TextBuilder.build("", "", unitPosition, "", ""), "", "", adFormat)

        // Numeric code of the ad format, used for counters and revenue labels
        val formatCode = when (adFormat) {
            // Format strings are compared in order; a null or unmatched adFormat gives 0.
            StringDecoder.decode("", "") -> 3
            StringDecoder.decode("", "") -> 1
            StringDecoder.decode("", "") -> 2
            StringDecoder.decode("", "") -> 1
            StringDecoder.decode("", "") -> 6
            StringDecoder.decode("", "") -> 5
            else -> 0
        }

        val formatPrefs = PrefsManager.getInstance()
        // One counter per format code, keyed by a decoded prefix plus the code, e.g. code 3
        // appends "3"; every unknown format shares the bucket for 0.
        val formatCountKey = StringDecoder.decode("", "") + formatCode
        val formatCount = formatPrefs.getPreferences()?.getInt(formatCountKey, 0) ?: 0
        PrefsManager.getInstance().put(StringDecoder.decode("", "") + formatCode, formatCount + 1)

        // One Adjust ad-revenue record per call, with network, unit set to the slot position,
        // placement, and callback parameters for the source and a revenue-type label chosen from
        // formatCode.
        val adRevenue = AdjustAdRevenue(StringDecoder.decode("", ""))
        adRevenue.setRevenue(revenue, StringDecoder.decode("", ""))
        adRevenue.setAdRevenueNetwork(adNetwork)
        adRevenue.setAdRevenueUnit(unitPosition)
        adRevenue.setAdRevenuePlacement(placement)
        adRevenue.addCallbackParameter(StringDecoder.decode("", ""), revenueSource)

        val revenueTypeKey = StringDecoder.decode("", "")
        // Codes without a branch, including 0 and 6, fall back to fourthValue, the same label as
        // code 1.
        val adRevenueKey = when (formatCode) {
            1 -> AdStrings.fourthValue
            2 -> AdStrings.secondValue
            3 -> AdStrings.thirdValue
            4 -> AdStrings.firstValue
            5 -> AdStrings.fifthValue
            else -> AdStrings.fourthValue
        }
        adRevenue.addCallbackParameter(revenueTypeKey, adRevenueKey)
        adRevenue.addPartnerParameter(StringDecoder.decode("", ""), adFormat)
        adRevenue.addPartnerParameter(StringDecoder.decode("", ""), unitPosition)
        Adjust.trackAdRevenue(adRevenue)

        val firebaseAnalytics = Firebase.analytics
        // The same bundle carries a fixed decoded value, network, format, position and revenue as
        // a double, and is logged under the decoded event names below.
        val paidEventParams = Bundle().apply {
            putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            putString(StringDecoder.decode("", ""), adNetwork)
            putString(StringDecoder.decode("", ""), adFormat)
            putString(StringDecoder.decode("", ""), unitPosition)
            putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            putDouble(StringDecoder.decode("", ""), revenue)
        }
        firebaseAnalytics.logEvent(StringDecoder.decode("", ""), paidEventParams)
        Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        firebaseAnalytics.logEvent(StringDecoder.decode("", ""), paidEventParams)
        Logger.debug(Logger.logTag, StringDecoder.decode("", ""))

        // Ten cumulative buckets, one per level from 0.01 to 0.1; each keeps its own float sum in
        // preferences under thresholdKeys[i] and fires revenueEventNames[i]. The three arrays are
        // matched by index, so they must keep the same length and order.
        val revenueLevels = floatArrayOf(0.01f, 0.02f, 0.03f, 0.04f, 0.05f, 0.06f, 0.07f, 0.08f, 0.09f, 0.1f)
        val thresholdKeys = arrayOf(
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", "")
        )
        val revenueEventNames = arrayOf(
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", "")
        )

        // Accumulate revenue per threshold; report and reset once a threshold is reached
        for (i in revenueLevels.indices) {
            val prefs = PrefsManager.getInstance()
            val key = thresholdKeys[i]
            val currentValue = prefs.getPreferences()?.getFloat(key, 0f) ?: 0f
            // Example: a bucket at 0.01 holding 0.008 plus revenue 0.003 gives 0.011 ≥ 0.01, so
            // the event fires with 0.011 and the bucket resets; a bucket at 0.02 holding 0.008
            // stores 0.011 and waits. Sums are floats, so small revenues gather float rounding.
            val total = currentValue + revenue.toFloat()

            if (total >= revenueLevels[i]) {
                val totalValue = total.toDouble()
                val bundle = Bundle().apply {
                    putDouble(StringDecoder.decode("", ""), totalValue)
                    putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                }
                Firebase.analytics.logEvent(revenueEventNames[i], bundle)
                Logger.debug(
                    Logger.logTag,
                    StringDecoder.decode("", "") + revenueEventNames[i] +
                        StringDecoder.decode("", "") + totalValue +
                        StringDecoder.decode("", "")
                )

                // The Facebook event name is the Firebase name with a decoded prefix; it is sent
                // only when the SDK is initialized and an activity is still referenced, otherwise
                // only a log line is written.
                val facebookEventName = StringDecoder.decode("", "") + revenueEventNames[i]
                if (!FacebookSdk.isInitialized()) {
                    Logger.error(Logger.logTag, StringDecoder.decode("", ""))
                } else {
                    if (AdManager.currentActivityRef.get() != null) {
                        val params = Bundle().apply {
                            putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                        }
                        AdManager.appEventsLogger?.logEvent(facebookEventName, totalValue, params)
                    }
                    Logger.debug(
                        Logger.logTag,
                        TextAppender.appendPair("", "", StringBuilder(), facebookEventName)
                            .append(StringDecoder.decode("", "")).append(totalValue)
                            .append(StringDecoder.decode("", "")).toString()
                    )
                }
                // The reset follows the Firebase event whatever happens with Facebook, and the
                // excess is not carried over: 0.011 at level 0.01 restarts from 0, not from 0.001.
                PrefsManager.getInstance().put(thresholdKeys[i], 0.0f)
            } else {
                PrefsManager.getInstance().put(thresholdKeys[i], total)
            }
        }

        // A second Facebook revenue event uses a per-format constant; codes that map to an empty
        // string, such as 0 or 6, send nothing.
        if (!FacebookSdk.isInitialized()) {
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
        } else {
            val strFacebook = when (formatCode) {
                1 -> Constants.key3
                2 -> Constants.key2
                3, 7 -> Constants.key1
                4 -> Constants.key5
                5 -> Constants.key4
                else -> ""
            }
            if (!TextUtils.isEmpty(strFacebook)) {
                if (AdManager.currentActivityRef.get() != null) {
                    val parameters = Bundle().apply {
                        putString(StringDecoder.decode("", ""), strFacebook)
                        putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    }
                    AdManager.appEventsLogger?.logEvent(StringDecoder.decode("", ""), revenue, parameters)
                }
                Logger.debug(
                    Logger.logTag,
                    StringDecoder.decode("", "") + revenue + StringDecoder.decode("", "")
                )
            }
        }

        // A daily hit is counted only when both the network and the slot type equal their decoded
        // values.
        if (StringDecoder.decode("", "") == adNetwork && StringDecoder.decode("", "") == state.config.type) {
            val prefs = PrefsManager.getInstance()
            val totalKey = PrefsManager.dailyHitCountKey
            val current = prefs.getPreferences()?.getInt(totalKey, 0) ?: 0
            PrefsManager.getInstance().put(totalKey, current + 1)
        }
    }

    /**
     * Reports a click with network and revenue * 1000, gated by trackingEnabled; apart from the
     * counter below it changes no slot state.
     */
    fun onAdClicked(adNetwork: String, revenue: Double) {
        val msg = TextAppender.appendPair("", "", StringBuilder().append(state.getAdLabel()), adNetwork)
            .append(StringDecoder.decode("", "")).append(revenue).toString()
        Logger.debug(Logger.logTag, msg)

        val type = state.config.type
        val adPosition = state.config.adPosition
        val value = revenue * 1000
        ArgumentChecks.checkArgs(adPosition, TextBuilder.build("", "", type, "", ""), "", "", adNetwork)
        if (ThinkingTracker.trackingEnabled) {
            try {
                val eventData = JSONObject().apply {
                    put(StringDecoder.decode("", ""), type)
                    put(StringDecoder.decode("", ""), adPosition)
                    put(StringDecoder.decode("", ""), adNetwork)
                    put(StringDecoder.decode("", ""), value)
                }
                ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), eventData)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Uses the same network and type test as the hit counter in reportAdRevenue, but
        // increments the success counter on a click.
        if (StringDecoder.decode("", "") == adNetwork && StringDecoder.decode("", "") == state.config.type) {
            val prefs = PrefsManager.getInstance()
            val key = PrefsManager.dailyHitSuccessCountKey
            val current = prefs.getPreferences()?.getInt(key, 0) ?: 0
            PrefsManager.getInstance().put(key, current + 1)
        }
    }
}
