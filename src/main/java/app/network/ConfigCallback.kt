/*
 * Handles the result of the remote configuration request made through OkHttp and spreads the
 * returned settings into shared static state. On failure, it marks the config as failed, notifies
 * the registered listener and schedules a limited number of retries through retryFetch. On a
 * response, it first calibrates app and analytics time from a date header, then parses the JSON
 * body field by field into RequestUtils, ThinkingTracker and the product price cache. Each field
 * has its own fallback, so one bad field does not block the others. The listener is told the
 * outcome last, after all fields are written.
 */
package app.network

import android.os.SystemClock
import android.text.TextUtils
import app.consent.DialogHelper
import app.consent.IpInfoCallback
import app.billing.CryptoUtil
import app.init.NetworkTimeManager
import strings.StringDecoder
import ad.loader.AdManager
import ad.loader.TextAppender
import ad.loader.TextBuilder
import analytics.GsonHelper
import analytics.Logger
import analytics.PrefsManager
import analytics.ThinkingTracker
import analytics.ThreadUtils
import cn.thinkingdata.analytics.TDAnalytics
import com.adjust.sdk.Adjust
import com.example.ad_lib.sdk.bean.BMSProduceList
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.text.Charsets
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class ConfigCallback : Callback {
    /**
     * Runs on an OkHttp thread, so the retry is posted to the main handler instead of being sent
     * here.
     */
    override fun onFailure(call: Call, e: IOException) {
        val logMsg = StringDecoder.decode("", "") + e.message
        Logger.debug(Logger.logTag, logMsg)
        // Mark the config as failed before notifying, because the listener may read RequestUtils
        // state.
        RequestUtils.configFailed = true
        RequestUtils.configCallback?.onCall(false)
        val eventName = StringDecoder.decode("", "")
        val failureDetail = StringDecoder.decode("", "") + e.message
        TextBuilder.build("", "", eventName, "", "")
        // Clearing checking lets a later sendConfigRequest go ahead while a retry is still
        // waiting.
        RequestUtils.checking = false
        RequestUtils.failedAttempts += 1.0
        // Counting from zero, the first failure retries after 2 seconds and the second after 4
        // seconds. The third failure schedules nothing, so the min(4, …) cap is never reached
        // here. The counter returns to zero only on a 200 response.
        if (RequestUtils.failedAttempts < 3.0) {
            // Exponential backoff: 2^min(4, attempts) seconds
            val delayMs = TimeUnit.SECONDS.toMillis(2.0.pow(4.0.coerceAtMost(RequestUtils.failedAttempts)).toLong())
            ThreadUtils.mainHandler.postDelayed({ retryFetch() }, delayMs)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Cleared on every response, whatever the status code, so the next check is not blocked.
        RequestUtils.checking = false
        // The header is read before the status check, so time calibration happens even on non-200
        // responses.
        val dateStr = response.header(StringDecoder.decode("", ""))
        if (dateStr != null) {
            try {
                // The formatter uses Locale.US and an explicit time zone, so parsing does not
                // depend on the device's locale or zone.
                val formatter = SimpleDateFormat(StringDecoder.decode("", ""), Locale.US)
                formatter.timeZone = TimeZone.getTimeZone(StringDecoder.decode("", ""))
                val serverDate = formatter.parse(dateStr)
                if (serverDate != null) {
                    val previousState = NetworkTimeManager.timeCalibrated
                    // The server wall time and the monotonic elapsedRealtime are captured
                    // together, so the two values refer to the same moment.
                    NetworkTimeManager.baseWallTime = serverDate.time
                    NetworkTimeManager.baseElapsedTime = SystemClock.elapsedRealtime()
                    NetworkTimeManager.timeCalibrated = true

                    val message = StringDecoder.decode("", "") + serverDate + StringDecoder.decode("", "") + serverDate.time + StringDecoder.decode("", "") + System.currentTimeMillis()
                    Logger.debug(Logger.logTag, message)

                    // The analytics SDK is calibrated with the same server timestamp that
                    // NetworkTimeManager stores.
                    TDAnalytics.calibrateTime(serverDate.time)
                }
            } catch (e: Exception) {
                val msg = StringDecoder.decode("", "") + e.localizedMessage
                Logger.error(Logger.logTag, msg)
            }
        } else {
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
        }
        if (response.code == 200) {
            val oldValue = RequestUtils.onlineConfig
            // These run for any 200 response, even if the body later fails to parse, so the
            // backoff count resets anyway.
            RequestUtils.lastCheckTime = System.currentTimeMillis()
            RequestUtils.failedAttempts = 0.0
            val bytes = response.body?.bytes()
            if (bytes != null) {
                val configStr = String(bytes, Charsets.UTF_8)
                // Only one nested object of the body is kept, serialized back to a string. If the
                // body is not JSON or the key is missing, onlineConfig becomes null.
                RequestUtils.onlineConfig = try {
                    JSONObject(configStr).getJSONObject(StringDecoder.decode("", "")).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                Logger.debug(Logger.logTag, StringDecoder.decode("", "") + RequestUtils.onlineConfig)
                val config = RequestUtils.onlineConfig
                // Every field below builds a fresh JSONObject from config inside its own try. A
                // missing or mistyped key then only triggers that field's default.
                if (!config.isNullOrEmpty()) {
                    RequestUtils.configFailed = false
                    try {
                        val value = JSONObject(config).getString(StringDecoder.decode("", ""))
                        // A blank value leaves the earlier paramsMap in place instead of clearing
                        // it.
                        if (!value.isBlank()) {
                            RequestUtils.paramsMap = RequestUtils.parseParams(value)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Logger.debug(Logger.logTag, StringDecoder.decode("", "") + RequestUtils.paramsMap)
                    try {
                        val value = JSONObject(config).getString(StringDecoder.decode("", ""))
                        // Exactly three parts are required, and each part falls back on its own.
                        // For example, parts "5", "x" and "80" give [5, 2, 80]. A value with any
                        // other number of parts gives [0, 2, 100].
                        val errorCodeStrings = Regex(StringDecoder.decode("", "")).split(value)
                        if (3 == errorCodeStrings.size) {
                            RequestUtils.percentageControl = listOf(
                                errorCodeStrings[0].toIntOrNull() ?: 0,
                                errorCodeStrings[1].toIntOrNull() ?: 2,
                                errorCodeStrings[2].toIntOrNull() ?: 100
                            )
                        } else {
                            RequestUtils.percentageControl = listOf(0, 2, 100)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        RequestUtils.percentageControl = listOf(0, 2, 100)
                    }
                    val codesMsg = StringDecoder.decode("", "") + RequestUtils.percentageControl[0] + StringDecoder.decode("", "") + RequestUtils.percentageControl[1] + StringDecoder.decode("", "") + RequestUtils.percentageControl[2]
                    Logger.debug(Logger.logTag, codesMsg)
                    try {
                        val nestedConfig = JSONObject(config).getString(StringDecoder.decode("", ""))
                        // As with paramsMap, a blank value keeps the previous configMap.
                        if (!nestedConfig.isBlank()) {
                            RequestUtils.configMap = RequestUtils.parsePairs(nestedConfig)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Logger.debug(Logger.logTag, StringDecoder.decode("", "") + RequestUtils.configMap)
                    // Only an integer equal to 1 enables the flag. A missing key, a non-integer
                    // value or 0 disables it.
                    ThinkingTracker.logEnabled = try {
                        JSONObject(config).getInt(StringDecoder.decode("", "")) == 1
                    } catch (e: Exception) {
                        false.also { e.printStackTrace() }
                    }
                    Logger.debug(Logger.logTag, StringDecoder.decode("", "") + ThinkingTracker.logEnabled)
                    ThinkingTracker.trackingEnabled = try {
                        JSONObject(config).getInt(StringDecoder.decode("", "")) == 1
                    } catch (e: Exception) {
                        false.also { e.printStackTrace() }
                    }
                    Logger.debug(Logger.logTag, StringDecoder.decode("", "") + ThinkingTracker.trackingEnabled)
                    try {
                        // Falls back to 30 when the key is missing or not an integer.
                        RequestUtils.timeoutSeconds = JSONObject(config).getInt(StringDecoder.decode("", ""))
                    } catch (e: Exception) {
                        RequestUtils.timeoutSeconds = 30
                        e.printStackTrace()
                    }
                    try {
                        RequestUtils.consentSwitch = JSONObject(config).getInt(StringDecoder.decode("", ""))
                    } catch (e: Exception) {
                        RequestUtils.consentSwitch = 0
                        e.printStackTrace()
                    }
                    val decodedStrings = DialogHelper.decodedStrings
                    // Reads two stored strings; a missing preferences object or key gives "" for
                    // both.
                    val sampleDescription2 = PrefsManager.getInstance().getPreferences()?.getString(StringDecoder.decode("", ""), "") ?: ""
                    val sampleTitle2 = PrefsManager.getInstance().getPreferences()?.getString(StringDecoder.decode("", ""), "") ?: ""
                    // If the stored value is present, its lowercase English form is hashed. The
                    // hash is logged with the original text and set as an Adjust global partner
                    // parameter.
                    if (!TextUtils.isEmpty(sampleTitle2)) {
                        val hashResult = CryptoUtil.hashHex(sampleTitle2.lowercase(Locale.ENGLISH))
                        val builder = TextAppender.appendPair(
                            "", "",
                            TextAppender.appendPair("", "", StringBuilder(), sampleTitle2),
                            hashResult
                        )
                        val resultMsg = TextBuilder.buildString("", "", builder, sampleDescription2)
                        Logger.debug(Logger.logTag, resultMsg)
                        Adjust.addGlobalPartnerParameter(StringDecoder.decode("", ""), hashResult)
                    } else if (!DialogHelper.ipInfoRequested) {
                        DialogHelper.ipInfoRequested = true
                        val emptyParams = HashMap<String, String>()
                        val url = RequestUtils.buildUrl(StringDecoder.decode("", ""), emptyParams)
                        val request = Request.Builder().url(url).get().build()
                        RequestUtils.httpClient.newCall(request).enqueue(IpInfoCallback())
                    }
                    // logSwitch defaults to 1 and tdLogSwitch to 0 when their keys cannot be read.
                    RequestUtils.logSwitch = try {
                        JSONObject(config).getInt(StringDecoder.decode("", ""))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        1
                    }
                    RequestUtils.tdLogSwitch = try {
                        JSONObject(config).getInt(StringDecoder.decode("", ""))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        0
                    }
                    // Each array element must be an int. Any failure replaces the whole array with
                    // [1, 0, 0, 0].
                    RequestUtils.interstitialRules = try {
                        val jsonParts = JSONObject(config).getJSONArray(StringDecoder.decode("", ""))
                        (0 until jsonParts.length()).map { i -> jsonParts.getInt(i) }.toTypedArray()
                    } catch (e: Exception) {
                        arrayOf(1, 0, 0, 0).also { e.printStackTrace() }
                    }
                    try {
                        val produceJson = JSONObject(config).getJSONArray(StringDecoder.decode("", "")).toString()
                        val gson = Gson()
                        var bmsProduceList: BMSProduceList? = null
                        try {
                            // Lazily create the shared Gson instance
                            val sharedGson = synchronized(GsonHelper::class.java) {
                                if (GsonHelper.gson == null) {
                                    GsonHelper.gson = GsonBuilder().create()
                                }
                                GsonHelper.gson
                            }
                            bmsProduceList = sharedGson.fromJson(produceJson, BMSProduceList::class.java)
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                        // The cache is cleared before refilling, so products missing from this
                        // response disappear. If a productId repeats, the later price wins.
                        RequestUtils.cache.clear()
                        if (bmsProduceList != null && !bmsProduceList.isEmpty()) {
                            for (produce in bmsProduceList) {
                                RequestUtils.cache[produce.productId] = produce.dollar_price
                            }
                        }
                        val msg = StringDecoder.decode("", "") + gson.toJson(RequestUtils.cache)
                        Logger.debug(Logger.logTag, msg)
                    } catch (e: Exception) {
                        Logger.debug(Logger.logTag, StringDecoder.decode("", "") + e.message)
                        // On any other failure the cache is left empty instead of partly filled.
                        RequestUtils.cache.clear()
                        e.printStackTrace()
                    }
                    try {
                        val rangeParts = JSONObject(config).getJSONArray(StringDecoder.decode("", ""))
                        RequestUtils.autoTrackTypes = (0 until rangeParts.length()).map { i -> rangeParts.getInt(i) }.toTypedArray()
                    } catch (e: Exception) {
                        // The defaults [2, 32] are used if the key is missing or any element is
                        // not an int.
                        RequestUtils.autoTrackTypes = arrayOf(2, 32)
                        e.printStackTrace()
                    }
                    // Only applied once the tracker is initialized. Logging turns on in debug mode
                    // or when tdLogSwitch is 1.
                    if (ThinkingTracker.initialized) {
                        TDAnalytics.enableLog(AdManager.debugMode || RequestUtils.tdLogSwitch == 1)
                    }
                    if (ThinkingTracker.initialized) {
                        // OR all configured auto-track flags together
                        var combinedMask = -1
                        for (part in RequestUtils.autoTrackTypes) {
                            combinedMask = if (combinedMask == -1) part else combinedMask or part
                        }
                        Logger.debug(Logger.logTag, StringDecoder.decode("", "") + combinedMask)
                        TDAnalytics.enableAutoTrack(combinedMask)
                    }
                } else {
                    // The response was 200 but held no usable config, so it counts as a failure
                    // even though failedAttempts was already reset.
                    RequestUtils.configFailed = true
                    Logger.error(Logger.logTag, StringDecoder.decode("", ""))
                }
            } else {
                RequestUtils.configFailed = true
            }
        } else {
            // The body is closed without being read. This path schedules no retry, unlike
            // onFailure.
            response.close()
            RequestUtils.configFailed = true
            val eventName2 = StringDecoder.decode("", "")
            response.code
            val failureDetail2 = StringDecoder.decode("", "") + response.code + StringDecoder.decode("", "") + response.message
            TextBuilder.build("", "", eventName2, "", "")
        }
        // Reached on every onResponse path. The listener gets true only when a non-empty config
        // was extracted.
        RequestUtils.configCallback?.onCall(!RequestUtils.configFailed)
    }

    companion object {
        @JvmStatic
        fun retryFetch() {
            RequestUtils.sendConfigRequest()
        }
    }
}
