package ad.report

import analytics.Logger
import strings.StringDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Flushes EventReporter's queued events on a timer while the coroutine is active. Each pass first
 * waits one period, and the next pass checks whether more than a period has passed since
 * lastUploadTime. If it has, a flush is launched on EventReporter's scope under sendMutex, shared
 * with the config fetch's flush. The period is config.periodSeconds, or 30 s while no config has
 * been fetched.
 */
internal suspend fun CoroutineScope.runReportTicker(): Unit = with(EventReporter) {
            // 定时任务，检查是否需要上报
            var shouldCheck =false
            // shouldCheck starts false, so the first pass only waits and nothing is flushed at
            // start.
            while (isActive) {
                if (shouldCheck) {
                val currentTime = System.currentTimeMillis()
                // 获取上报周期（秒）
                val flushIntervalMillis: Long = (config?.periodSeconds ?: 30) * 1000L

                // 检查是否满足时间条件
                val timeCondition = currentTime - lastUploadTime > flushIntervalMillis

                // Example: periodSeconds 30 gives 30000 ms. The gap must be strictly greater, so
                // an upload exactly 30000 ms ago is skipped until the next pass.
                if (timeCondition) {
                    scope.launch {
                        sendMutex.withLock {
                            try {
                                flushEvents()
                            } catch (e: Exception) {
                                Logger.error(
                                    StringDecoder.decode("", ""),
                                    StringDecoder.decode("", "")
                                )
                            }
                        }
                    }
                }
                    shouldCheck = false
                }

                // 检查上下文是否仍然有效
                if (!isActive) {
                    break
                }else {
                    // The period is read from config on every pass, so a newly fetched config
                    // takes effect from the next wait.
                    val tickerDelay = (config?.periodSeconds ?: 30) * 1000L
                    delay(tickerDelay)
                    shouldCheck = true
                }
            }
        }
