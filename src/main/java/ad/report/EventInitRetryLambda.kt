package ad.report

import ad.loader.AdManager
import analytics.Logger
import app.init.NetworkTimeManager
import app.init.TimeSyncJsonLambda
import com.example.ad_lib.sdk.bean.ApiResult
import com.example.ad_lib.sdk.bean.EventInitVo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.EventInitRetryLambda() {
        val maxRetries = 2
        var delayTime: Long
        repeat(maxRetries) { attempt ->
            try {
                val appId = AdManager.loadSdkConfig()?.requestConfig?.app_id
                if (appId.isNullOrBlank()) {
                    Logger.error(OooO00o.OooO00o_2.OooO00o("", ""), OooO00o.OooO00o_2.OooO00o("", ""))
                    return
                }

                val initData = mutableMapOf(
                    OooO00o.OooO00o_2.OooO00o("", "") to appId
                )
                val useCalibrated = NetworkTimeManager.isTimeCalibrated
                val url = OooO00o.OooO00o_2.OooO00o("", "")
                val expectedClass = EventInitVo::class.java
                val result = withContext(Dispatchers.IO) {
                    TimeSyncJsonLambda(
                        url = url,
                        dataMap = initData,
                        expectedClass = expectedClass
                    )
                }
                if (result is ApiResult.Success<*>) {
                    val eventInitVo = result.data as EventInitVo
                    if (eventInitVo.code == 200) {
                        config = eventInitVo.data.reportConfig
                        Logger.debug(OooO00o.OooO00o_2.OooO00o("", ""), OooO00o.OooO00o_2.OooO00o("", "") + eventInitVo)
                        // 发送缓存中的事件
                        scope.launch {
                            sendMutex.withLock {
                                try {
                                    flushEvents()
                                } catch (e: Exception) {
                                    Logger.error(OooO00o.OooO00o_2.OooO00o("", ""), OooO00o.OooO00o_2.OooO00o("", ""))
                                }
                            }
                        }
                        return
                    }
                }

                Logger.error(OooO00o.OooO00o_2.OooO00o("", ""),
                    OooO00o.OooO00o_2.OooO00o("", ""))
            } catch (e: Exception) {
                Logger.error(OooO00o.OooO00o_2.OooO00o("", ""),
                    OooO00o.OooO00o_2.OooO00o("", ""))
            }
            // 失败后延迟重试
            delayTime = 1000L * (attempt + 1)
            delay(delayTime)
        }
        Logger.error(OooO00o.OooO00o_2.OooO00o("", ""),
            OooO0O0.OooOO0O_2.OooO00o("", "", StringBuilder(), maxRetries)
                .append(OooO00o.OooO00o_2.OooO00o("", "")).toString())
    }
