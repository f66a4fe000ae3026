/*
 * Fetches EventReporter's report config from the server in up to two attempts, then flushes cached
 * events. Each attempt needs the app id from the SDK config, and a blank id ends the function with
 * no retry. On a Success whose code is 200, the config is stored. A flush is then launched on
 * EventReporter's scope under sendMutex, the same lock the report ticker takes, so the two flushes
 * never run together.
 */
package ad.report

import ad.loader.AdManager
import ad.loader.StringAppender
import analytics.Logger
import strings.StringDecoder
import app.init.TimeSyncJsonLambda
import com.example.ad_lib.sdk.bean.ApiResult
import com.example.ad_lib.sdk.bean.EventInitVo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * with(EventReporter) makes config, scope, sendMutex and flushEvents resolve to EventReporter's
 * members.
 */
internal suspend fun CoroutineScope.fetchReportConfig(): Unit = with(EventReporter) {
        val maxRetries = 2
        var delayTime: Long
        // Attempts are numbered 0 and 1. Each failure waits 1000 × (attempt + 1) ms: 1 s after the
        // first and 2 s after the second, then the final error is logged.
        repeat(maxRetries) { attempt ->
            try {
                val appId = AdManager.loadSdkConfig()?.requestConfig?.app_id
                if (appId.isNullOrBlank()) {
                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    // repeat's lambda is inline, so this return leaves the whole function, not
                    // just this attempt.
                    return
                }

                val initData = mutableMapOf(
                    StringDecoder.decode("", "") to appId
                )
                val url = StringDecoder.decode("", "")
                val expectedClass = EventInitVo::class.java
                // Only the request runs on Dispatchers.IO, and the code after it continues in the
                // caller's context.
                val result = withContext(Dispatchers.IO) {
                    TimeSyncJsonLambda(
                        url = url,
                        jsonParams = initData,
                        responseType = expectedClass
                    )()
                }
                // A Failure, or a Success whose code isn't 200, falls through to the error log and
                // the retry delay.
                if (result is ApiResult.Success<*>) {
                    val eventInitVo = result.data as EventInitVo
                    if (eventInitVo.code == 200) {
                        config = eventInitVo.data.reportConfig
                        Logger.debug(StringDecoder.decode("", ""), StringDecoder.decode("", "") + eventInitVo)
                        // 发送缓存中的事件
                        scope.launch {
                            // The flush is launched, not awaited, so the function returns as soon
                            // as the config is set. A flush exception is logged inside the lock
                            // and not rethrown.
                            sendMutex.withLock {
                                try {
                                    flushEvents()
                                } catch (e: Exception) {
                                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                                }
                            }
                        }
                        return
                    }
                }

                Logger.error(StringDecoder.decode("", ""),
                    StringDecoder.decode("", ""))
            } catch (e: Exception) {
                // Any exception in the attempt, a failed cast included, is logged and then retried
                // like a bad response.
                Logger.error(StringDecoder.decode("", ""),
                    StringDecoder.decode("", ""))
            }
            // 失败后延迟重试
            delayTime = 1000L * (attempt + 1)
            delay(delayTime)
        }
        // Reached only when both attempts failed without taking the blank-id return.
        Logger.error(StringDecoder.decode("", ""),
            StringAppender.appendWithIndex("", "", StringBuilder(), maxRetries)
                .append(StringDecoder.decode("", "")).toString())
    }
