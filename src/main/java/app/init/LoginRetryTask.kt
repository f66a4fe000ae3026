/*
 * Performs a login request and, on success, stores the returned uuid and registration timestamp,
 * logs how many calendar days have passed since a stored timestamp, and reports an event. run
 * makes up to three attempts and waits longer between them after each failure. A failed result, a
 * non-200 response and a thrown exception are all handled the same way: log, wait, then retry.
 * Once the last attempt has failed, pending events are flushed if a stored string is non-empty.
 * Device ids are Base64-encoded before they are sent.
 */
package app.init

import ad.loader.AdManager
import ad.loader.StringAppender
import ad.report.EventReporter
import analytics.DateFormatUtils
import analytics.DeviceIds
import analytics.KvStore
import analytics.Logger
import android.text.TextUtils
import com.example.ad_lib.sdk.bean.ApiResult
import com.example.ad_lib.sdk.bean.Event
import strings.StringDecoder
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class LoginRetryTask {

    /**
     * Suspends for delays and for the network call, so it must be called from a coroutine; it
     * returns when one attempt succeeds, when every attempt has failed, or at once when no app id
     * is configured.
     */
    suspend fun run() {
        val maxRetries = 3
        var attempt = 0
        var successFlag = false
        // successFlag is the only way to leave the loop early; success sets it, and failure paths
        // leave it false so the next attempt runs.
        while (attempt < maxRetries && !successFlag) {
            attempt++
            try {
                val config = AdManager.loadSdkConfig()
                val appId = config?.requestConfig?.app_id
                // A missing or blank app id returns from run entirely, with no retry and without
                // the final give-up log below.
                if (appId.isNullOrBlank()) {
                    Logger.error(Logger.logTag, StringDecoder.decode("", ""))
                    return
                }
                val params = mutableMapOf<String, String>(
                    StringDecoder.decode("", "") to appId,
                    StringDecoder.decode("", "") to SignUtils.base64Encode(DeviceIds.savedUuid ?: ""),
                    StringDecoder.decode("", "") to SignUtils.base64Encode(DeviceIds.androidId ?: ""),
                    StringDecoder.decode("", "") to
                            (CountryCode.detectCountryCode() ?: "")
                )
                // Runs the request on the IO dispatcher so the blocking call stays off the
                // caller's thread; whatever thread run was called on resumes afterwards.
                val result = withContext(Dispatchers.IO) { TimeSyncFormLambda(params, StringDecoder.decode("", ""))() }
                when (result) {
                    is ApiResult.Success -> {
                        val loginResp = result.data
                        // A Success wrapper can still carry a failed login; both a 200 code and a
                        // non-null data body are required.
                        if (loginResp.code == 200 && loginResp.data != null) {
                            val uuid = loginResp.data.uuid
                            val regCalDiff = loginResp.data.reg_ts

                            val uuidKey = StringDecoder.decode("", "")
                            // The uuid is written only when present, but the registration
                            // timestamp is always written.
                            if (uuid != null) {
                                KvStore.mmkv?.encode(uuidKey, uuid)
                            }
                            val regTsKey = StringDecoder.decode("", "")
                            KvStore.mmkv?.encode(regTsKey, regCalDiff)

                            val recordCell = StringBuilder().append(StringDecoder.decode("", "")).append(loginResp.data).append(StringDecoder.decode("", "")).append(DateFormatUtils.formatEpochSeconds(regCalDiff)).append(StringDecoder.decode("", ""))

                            // Whole days between the stored timestamp's midnight and today's midnight
                            val storedKey = StringDecoder.decode("", "")
                            // Defaults to now, so a missing key or an absent store gives a day
                            // count of 0.
                            var storedSeconds = System.currentTimeMillis() / 1000L
                            val mmkv = KvStore.mmkv
                            if (mmkv != null) {
                                storedSeconds = mmkv.decodeLong(storedKey, storedSeconds)
                            }
                            val nowSeconds = System.currentTimeMillis() / 1000L
                            val storedDay = Calendar.getInstance()
                            storedDay.timeInMillis = storedSeconds * 1000
                            storedDay.set(Calendar.HOUR_OF_DAY, 0)
                            storedDay.set(Calendar.MINUTE, 0)
                            storedDay.set(Calendar.SECOND, 0)
                            storedDay.set(Calendar.MILLISECOND, 0)
                            // Both instants are truncated to local midnight, so the count is in
                            // calendar days rather than elapsed 24-hour blocks.
                            val storedMidnight = storedDay.timeInMillis / 1000
                            val today = Calendar.getInstance()
                            today.timeInMillis = nowSeconds * 1000
                            today.set(Calendar.HOUR_OF_DAY, 0)
                            today.set(Calendar.MINUTE, 0)
                            today.set(Calendar.SECOND, 0)
                            today.set(Calendar.MILLISECOND, 0)
                            // Example: a stored time of 23:59 yesterday and a current time of
                            // 00:01 today give two midnights exactly 86400 seconds apart, so
                            // dayDiff is 1.
                            val dayDiff = (today.timeInMillis / 1000 - storedMidnight) / 86400
                            var days = dayDiff.toInt()
                            // A stored timestamp later than today would give a negative count; it
                            // is clamped to 0.
                            if (days < 0) {
                                days = 0
                            }

                            Logger.debug(Logger.logTag, recordCell.append(days).toString())
                            // Pending events are flushed before the new event is reported.
                            EventReporter.flushEvents()
                            EventReporter.reportEvent(
                                Event(
                                    0L,
                                    UUID.randomUUID().toString(),
                                    StringDecoder.decode("", ""),
                                    NetworkTimeManager.getCalibratedTime(),
                                    null,
                                    AdManager.currentLevelId
                                )
                            )
                            // Records today's date on CountryCode only after the event has been
                            // queued.
                            CountryCode.lastReportDate = DateFormatUtils.getCurrentDate()
                            successFlag = true
                        } else {
                            val errorMsg = "${StringDecoder.decode("", "")}${loginResp.message}"
                            Logger.error(Logger.logTag, errorMsg)
                            // Linear backoff: 1000 ms after attempt 1 and 2000 ms after attempt 2;
                            // the final attempt does not wait.
                            if (attempt < maxRetries) {
                                Logger.debug(Logger.logTag, "${StringDecoder.decode("", "")}$attempt${StringDecoder.decode("", "")}")
                                delay(attempt * 1000L)
                            } else if (!TextUtils.isEmpty(KvStore.getString(StringDecoder.decode("", "")))) {
                                EventReporter.flushEvents()
                            }
                        }
                    }
                    is ApiResult.Failure -> {
                        // The exception message may be null, and string templates render that as
                        // the text "null".
                        val errorMsg = "${StringDecoder.decode("", "")}${result.exception.message}"
                        Logger.error(Logger.logTag, errorMsg)
                        if (attempt < maxRetries) {
                            Logger.debug(Logger.logTag, "${StringDecoder.decode("", "")}$attempt${StringDecoder.decode("", "")}")
                            delay(attempt * 1000L)
                        } else if (!TextUtils.isEmpty(KvStore.getString(StringDecoder.decode("", "")))) {
                            EventReporter.flushEvents()
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error(Logger.logTag, "${StringDecoder.decode("", "")}${e.message}")
                // Exceptions from config loading, the request, or storage all come here and follow
                // the same backoff as a failed response.
                if (attempt < maxRetries) {
                    Logger.debug(Logger.logTag, StringAppender.appendWithIndex("", "", StringBuilder(), attempt).append(StringDecoder.decode("", "")).toString())
                    delay(attempt * 1000L)
                } else if (!TextUtils.isEmpty(KvStore.getString(StringDecoder.decode("", "")))) {
                    EventReporter.flushEvents()
                }
            }
        }
        // Reached after every attempt has failed, or after a success; it is not reached by the
        // early return for a missing app id.
        if (!successFlag) {
            Logger.error(
                Logger.logTag,
                StringAppender.appendWithIndex("", "", StringBuilder(), maxRetries).append(StringDecoder.decode("", "")).toString()
            )
        }
    }
}
