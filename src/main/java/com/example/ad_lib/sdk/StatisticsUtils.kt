/*
 * Reports ThinkingData events and user properties, and holds them in an in-memory queue while
 * ThinkingTracker has no SDK instance. Each public track call first replays and clears that queue,
 * then sends its own payload, so older items reach the SDK first. Payloads stay JSON strings until
 * send time, and the USER_* constants choose which user_* call receives them. Super properties and
 * time formatting go to the SDK directly, with no queue.
 */
package com.example.ad_lib.sdk

import strings.StringDecoder
import ad.loader.TextBuilder
import analytics.Logger
import analytics.ThinkingTracker
import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import org.json.JSONException
import org.json.JSONObject
import java.util.Date

object StatisticsUtils {

    @JvmField
    val USER_ADD: String = StringDecoder.decode("", "")
    @JvmField
    val USER_APPEND: String = StringDecoder.decode("", "")
    @JvmField
    val USER_UNIQ_APPEND: String = StringDecoder.decode("", "")
    @JvmField
    val USER_SET_ONCE: String = StringDecoder.decode("", "")
    @JvmField
    val USER_SET: String = StringDecoder.decode("", "")
    @JvmField
    val USER_UNSET: String = StringDecoder.decode("", "")

    /**
     * Each entry is a two-key map holding a name and a JSON string; the queue lives only in memory
     * and grows until some track call finds an SDK.
     */
    private val eventCache: MutableList<HashMap<String, String>> = mutableListOf()

    /**
     * Dispatch compares strings against the decoded constants. For example, a pair cached by
     * trackEvent("login", json) matches none of them and falls through to track("login", json).
     * Malformed JSON is printed and skipped.
     */
    private fun processUserEvent(analyticsSDK: ThinkingAnalyticsSDK, userType: String, jsonStr: String) {
        try {
            val jsonProperty = JSONObject(jsonStr)
            when (userType) {
                USER_ADD -> analyticsSDK.user_add(jsonProperty)
                USER_APPEND -> analyticsSDK.user_append(jsonProperty)
                USER_UNIQ_APPEND -> analyticsSDK.user_uniqAppend(jsonProperty)
                USER_SET_ONCE -> analyticsSDK.user_setOnce(jsonProperty)
                USER_SET -> analyticsSDK.user_set(jsonProperty)
                // user_unset is the only branch that also gets a timestamp, the current time.
                USER_UNSET -> analyticsSDK.user_unset(jsonProperty, Date())
                else -> analyticsSDK.track(userType, jsonProperty)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun flushEventCache(analyticsSDK: ThinkingAnalyticsSDK) {
        //有缓存，先把缓存发出去
        val filterCache = eventCache.filter {
            !it[StringDecoder.decode("", "")].isNullOrBlank() &&
                    !it[StringDecoder.decode("", "")].isNullOrBlank()
        }
        filterCache.forEach {
            val eventName = it[StringDecoder.decode("", "")]
            val eventJStr = it[StringDecoder.decode("", "")]
            // Map reads return nullable values, so the check is repeated here to smart-cast both
            // to String.
            if (eventName != null && !eventName.isBlank() && eventJStr != null && !eventJStr.isBlank()) {
                processUserEvent(analyticsSDK, eventName, eventJStr)
            }
        }
        // Clears every entry, including those the filter skipped for blank fields, so those are
        // discarded rather than kept for a retry.
        eventCache.clear()
    }

    /**
     * 增加缓存
     */
    private fun cacheEvent(pair: Pair<String, String>) {
        eventCache.add(
            hashMapOf(
                StringDecoder.decode("", "") to pair.first,
                StringDecoder.decode("", "") to pair.second
            )
        )
    }

    /**
     * ThinkingSDK 实例
     */
    fun getThinkingAnalyticsSDK(): ThinkingAnalyticsSDK? {
        return ThinkingTracker.getSdk()
    }

    /**
     * 用户属性数据上报
     * @param jsonStr String
     */
    fun trackUserProperty(jsonStr: String) {
        // Blank input returns before either the SDK or the queue is touched.
        if (jsonStr.isBlank()) {
            return
        }
        val analyticsSDK: ThinkingAnalyticsSDK? = getThinkingAnalyticsSDK()
        if (analyticsSDK != null) {
            // 先缓存发送数据
            flushEventCache(analyticsSDK)
            processUserEvent(analyticsSDK, USER_SET_ONCE, jsonStr)
        } else {
            cacheEvent(USER_SET_ONCE to jsonStr)
        }
    }

    /**
     * userType is either a USER_* constant or a plain event name; processUserEvent picks the
     * route.
     */
    fun trackUserEvent(userType: String, jsonStr: String) {
        if (jsonStr.isBlank()) {
            return
        }
        val analyticsSDK: ThinkingAnalyticsSDK? = getThinkingAnalyticsSDK()
        if (analyticsSDK != null) {
            // 先缓存发送数据
            flushEventCache(analyticsSDK)
            processUserEvent(analyticsSDK, userType, jsonStr)
        } else {
            cacheEvent(userType to jsonStr)
        }
    }

    /**
     * 上报事件
     * @param key String
     * @param jsonStr String
     */
    fun trackEvent(key: String, jsonStr: String) {
        if (jsonStr.isBlank()) {
            return
        }
        val analyticsSDK: ThinkingAnalyticsSDK? = getThinkingAnalyticsSDK()
        if (analyticsSDK != null) {
            // 先缓存发送数据
            flushEventCache(analyticsSDK)
            // Looks up the tracker again instead of using analyticsSDK. Because track returns
            // Unit, tracked is null only when this second lookup finds no SDK.
            val tracked = try {
                ThinkingTracker.getSdk()?.track(key, JSONObject(jsonStr))
            } catch (e: JSONException) {
                e.printStackTrace()
                // Yielding Unit makes a parse failure count as handled, so malformed JSON is not
                // cached.
                Unit
            }
            if (tracked != null) {
                return
            }
        }
        // No SDK available at track time: keep the event for later
        cacheEvent(key to jsonStr)
    }

    fun trackEvent(key: String) {
        // JSONObject().toString() gives "{}", which passes the blank check in trackEvent.
        trackEvent(key, JSONObject().toString())
    }

    /**
     * 设置事件 Property
     * @param jsonStr String
     */
    fun setSuperProperties(jsonStr: String) {
        try {
            // There is no queuing here, and any failure is only logged together with the input
            // string.
            TDAnalytics.setSuperProperties(JSONObject(jsonStr))
        } catch (e: Exception) {
            Logger.debug(
                Logger.logTag,
                TextBuilder.buildString("", "", StringBuilder(), jsonStr)
            )
        }
    }

    /**
     * Thinking Data 获取 Time
     * @param millis Long
     * @return String
     */
    fun getTimeByTimeMillis(millis: Long): String {
        // Returns an empty string when no SDK instance exists.
        return ThinkingTracker.getSdk()?.getTimeString(Date(millis)) ?: ""
    }

    /**
     * Thinking Data 获取 Time
     * @param date Date
     * @return String
     */
    fun getTimeByDate(date: Date): String {
        return ThinkingTracker.getSdk()?.getTimeString(date) ?: ""
    }
}
