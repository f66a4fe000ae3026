/*
 * Queues analytics events in a Room table and uploads them in batches to a server endpoint, along
 * with app, device and attribution fields. reportEvent stores each event first, and enqueueEvent
 * then decides whether to send now, based on the event's name or on how many rows are stored.
 * Every send inside this object goes through flushPendingEvents while holding sendMutex, so only
 * one upload runs at a time. uploadEvents builds one request map for the whole stored list and
 * deletes those rows only after a response with code 200. Any failure leaves the rows in the table
 * for the next flush.
 */
package ad.report

import ad.loader.AdManager
import analytics.AppInfoUtils
import analytics.DeviceIds
import analytics.GsonHelper
import analytics.KvStore
import analytics.Logger
import analytics.PrefsManager
import analytics.ScreenUtils
import analytics.ThinkingTracker
import app.event.dao.EventDao
import app.init.NetworkTimeManager
import app.init.SignUtils
import app.init.TimeSyncJsonLambda
import android.content.pm.PackageManager
import android.os.Build
import androidx.room.Room
import com.example.ad_lib.room.EventDatabase
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.ApiResult
import com.example.ad_lib.sdk.bean.Event
import com.example.ad_lib.sdk.bean.EventSendResponse
import com.example.ad_lib.sdk.bean.ReportConfig
import strings.StringDecoder
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * 事件上报
 */
object EventReporter {
    /**
     * Built once, when the object is first used. It reuses the shared EventDatabase.instance if
     * one exists; otherwise it builds the database under a lock on EventDatabase and stores it
     * back for other users.
     */
    private val eventDao: EventDao = run {
        val context = AdManager.getApplication()
        val database = EventDatabase.instance ?: synchronized(EventDatabase) {
            Room.databaseBuilder(
                context.applicationContext,
                EventDatabase::class.java,
                StringDecoder.decode("", "")
            ).build().also { EventDatabase.instance = it }
        }
        database.eventDao()
    }
    /**
     * Serialises flushes, so two uploads never read and send the same rows at the same time.
     */
    internal val sendMutex = Mutex()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, such as the
     * config fetch, the ticker or later sends.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Stays null until a config has been set. While it is null, no event name counts as immediate
     * and the batch size falls back to 15.
     */
    internal var config: ReportConfig? = null
    /**
     * Set to the wall-clock milliseconds of the last upload that returned code 200; it is not
     * changed on failure.
     */
    internal var lastUploadTime = 0L

    /**
     * Runs once, on first access to the object, so the background jobs start as a side effect of
     * the first report or flush.
     */
    init {
        // 启动后台任务: 拉取上报配置，并按周期检查上报
        scope.launch { fetchReportConfig() }
        scope.launch { runReportTicker() }
    }

    // 公开方法供外部触发立即发送
    fun flushEvents() {
        // Returns at once; the flush runs later on the IO scope and waits for any upload already
        // in progress.
        scope.launch { sendMutex.withLock { flushPendingEvents() } }
    }

    /**
     * Fire-and-forget: the caller never learns whether the insert or the send succeeded.
     */
    fun reportEvent(event: Event) {
        scope.launch { enqueueEvent(event) }
    }

    /**
     * The insert comes before any send decision, so an event survives a failed or skipped upload
     * and is retried with the next flush.
     */
    internal suspend fun enqueueEvent(event: Event) {
        // 1. 先持久化到数据库
        eventDao.insert(event)

        // 2. 记录到日志（用于调试）
        Logger.debug(StringDecoder.decode("", ""), StringDecoder.decode("", "") + GsonHelper.toJson(event))

        // 3. 判断是否立即发送
        val eventName = event.eventName
        // A name in the immediate list sends everything stored, not only this event. A null config
        // or a null list makes the comparison false, so the event takes the batch path.
        if (config?.immediateEventNames?.contains(eventName) == true) {
            // 立即发送（异步）
            scope.launch { sendMutex.withLock { flushPendingEvents() } }
        } else {
            // 4. 检查是否达到批量大小
            flushIfBatchFull()
        }
    }

    /**
     * 发送数据库中现有的事件
     */
    suspend fun flushPendingEvents() {
        // Sends the whole table in one request, however many rows it holds. The callers in this
        // object hold sendMutex around this call.
        val eventList = eventDao.getAllEvents()
        if (eventList.isEmpty()) return
        uploadEvents(eventList)
        // lastUploadTime 在 uploadEvents 中更新
    }

    /**
     * 检查当前数据库数量，若 >= batchSize 则立刻发送
     */
    private suspend fun flushIfBatchFull() {
        val currentCount = eventDao.getEventCount()
        // Example: with batchSize 15, the 15th stored event starts a flush, while at 14 the events
        // wait for the ticker or an immediate event.
        val batchSize = config?.batchSize ?: 15
        if (currentCount >= batchSize) {
            scope.launch {
                sendMutex.withLock { flushPendingEvents() }   // 加锁防止并发发送
            }
        }
    }

    /**
     * 发送事件并清理，失败时重试
     */
    private suspend fun uploadEvents(events: List<Event>) {
        // Two attempts in total. A non-local return ends the whole function on success or on a
        // missing prerequisite.
        val maxRetries = 2
        repeat(maxRetries) { retry ->
            try {
                // 构建请求参数
                val context = AdManager.getApplication()
                val packageName = context.packageName
                val appName = AppInfoUtils.getAppName(context)
                // Each prerequisite check returns without retrying and without deleting rows, so
                // the events remain stored until a later flush finds every value present.
                if (appName.isNullOrBlank()) {
                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    return
                }
                // 从 SDK 配置中读取应用标识
                val appId = AdManager.loadSdkConfig()?.requestConfig?.app_id
                if (appId.isNullOrBlank()) {
                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    return
                }

                val token = KvStore.getString(StringDecoder.decode("", ""))
                if (token.isBlank()) {
                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    return
                }
                val thinkingUserId = ThinkingTracker.getSdk()?.distinctId
                if (thinkingUserId.isNullOrBlank()) {
                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    return
                }
                val adjustId = AdManager.getAdjustInfo()
                if (adjustId.isBlank()) {
                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    return
                }
                // 事件时间戳使用 syncTime（秒），转换为毫秒
                val syncTime = KvStore.mmkv?.decodeLong(StringDecoder.decode("", ""), -1L) ?: -1L
                // -1 is the fallback when the key is absent or KvStore.mmkv is null, and it means
                // no synced time is stored yet.
                if (syncTime == -1L) {
                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    return
                }
                // Converts the stored seconds to milliseconds; for example, 1,700,000,000 becomes
                // 1,700,000,000,000.
                val eventTimestampMs = syncTime * 1000L
                val uuid = DeviceIds.getSavedUuid()
                if (uuid.isNullOrBlank()) {
                    Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
                    return
                }
                val activity = AdManager.currentActivityRef.get()
                // These stay 0 when no activity is currently referenced, and the zeros are still
                // sent.
                var screenWidth = 0
                var screenHeight = 0
                activity?.let {
                    val screenWidth1 = ScreenUtils.getScreenWidth(it)
                    screenWidth = screenWidth1
                    val screenHeight1 = ScreenUtils.getScreenHeight(it)
                    screenHeight = screenHeight1
                }
                val postJsonObject = mutableMapOf<String, Any?>()
                // 1. 公共参数
                postJsonObject[StringDecoder.decode("", "")] = appName
                postJsonObject[StringDecoder.decode("", "")] = appId
                postJsonObject[StringDecoder.decode("", "")] = context.packageName   // 包名
                // Becomes null if the package lookup fails. The map accepts null, so the request
                // is still sent.
                val versionName = try {
                    val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
                    packageInfo.versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    null
                }
                postJsonObject[StringDecoder.decode("", "")] = versionName  // 可选项
                val SDKVersion = WCommercialSDK.getSDKVersionName(context)
                postJsonObject[StringDecoder.decode("", "")] = SDKVersion
                postJsonObject[StringDecoder.decode("", "")] = StringDecoder.decode("", "")
                postJsonObject[StringDecoder.decode("", "")] = StringDecoder.decode("", "")
                postJsonObject[StringDecoder.decode("", "")] = token
                postJsonObject[StringDecoder.decode("", "")] = thinkingUserId
                postJsonObject[StringDecoder.decode("", "")] = adjustId
                postJsonObject[StringDecoder.decode("", "")] = eventTimestampMs
                postJsonObject[StringDecoder.decode("", "")] = AdManager.getAdNetwork()
                postJsonObject[StringDecoder.decode("", "")] = AdManager.getAdCampaign()
                postJsonObject[StringDecoder.decode("", "")] = AdManager.getAdGroup()
                postJsonObject[StringDecoder.decode("", "")] = AdManager.getAdCreative()
                // The saved UUID and the Android ID are sent Base64-encoded. When androidId is
                // null, a decoded fallback is encoded in its place.
                postJsonObject[StringDecoder.decode("", "")] = SignUtils.base64Encode(uuid)
                postJsonObject[StringDecoder.decode("", "")] =
                    SignUtils.base64Encode(DeviceIds.androidId ?: StringDecoder.decode("", ""))
                postJsonObject[StringDecoder.decode("", "")] =
                    SignUtils.base64Encode(DeviceIds.androidId ?: StringDecoder.decode("", ""))

                // 2. 设备信息（公共）
                postJsonObject[StringDecoder.decode("", "")] = StringDecoder.decode("", "")
                postJsonObject[StringDecoder.decode("", "")] = StringDecoder.decode("", "") + Build.VERSION.RELEASE
                postJsonObject[StringDecoder.decode("", "")] = Build.MANUFACTURER
                postJsonObject[StringDecoder.decode("", "")] = Build.MODEL
                postJsonObject[StringDecoder.decode("", "")] = screenWidth
                postJsonObject[StringDecoder.decode("", "")] = screenHeight
                postJsonObject[StringDecoder.decode("", "")] = Locale.getDefault().language
                postJsonObject[StringDecoder.decode("", "")] = TimeZone.getDefault().id
                postJsonObject[StringDecoder.decode("", "")] = KvStore.getString(StringDecoder.decode("", ""))
                postJsonObject[StringDecoder.decode("", "")] =
                    PrefsManager.getInstance().getString(StringDecoder.decode("", ""))
                postJsonObject[StringDecoder.decode("", "")] = KvStore.getString(StringDecoder.decode("", ""))
                postJsonObject[StringDecoder.decode("", "")] = events
                // The event list goes into the map as objects, and the request is sent together
                // with the calibrated network time.
                postJsonObject[StringDecoder.decode("", "")] = NetworkTimeManager.getCalibratedTime()
                // The request object gets the map, a decoded endpoint string and the class to
                // parse the response into. It is invoked at once and yields an ApiResult.
                val apiResult = withContext(Dispatchers.IO) {
                    TimeSyncJsonLambda(
                        postJsonObject,
                        StringDecoder.decode("", ""),
                        EventSendResponse::class.java
                    )()
                }
                when (apiResult) {
                    is ApiResult.Success<*> -> {
                        val response = apiResult.data as EventSendResponse
                        // Only code 200 counts as success. Any other code is logged and falls
                        // through to the retry delay.
                        if (response.code == 200) {
                            // 成功：清理并更新时间点
                            lastUploadTime = System.currentTimeMillis()
                            Logger.debug(StringDecoder.decode("", ""), "${StringDecoder.decode("", "")}$response")
                            // Deletes only the IDs that were sent, so events inserted during the
                            // upload stay for the next flush.
                            eventDao.deleteByIds(events.map { it.id })
                            return
                        } else {
                            // 业务错误
                            Logger.error(
                                StringDecoder.decode("", ""),
                                "${StringDecoder.decode("", "")}${response.code}${StringDecoder.decode("", "")}${response.message}"
                            )
                        }
                    }

                    is ApiResult.Failure -> {
                        // 网络或异常
                        Logger.error(
                            StringDecoder.decode("", ""),
                            "${StringDecoder.decode("", "")}${apiResult.exception.message}"
                        )
                    }
                }

            } catch (e: Exception) {
                // A thrown exception counts as a failed attempt and moves on to the delay and the
                // next try.
                Logger.error(StringDecoder.decode("", ""), StringDecoder.decode("", ""))
            }
            // Waits 1000 ms after the first failed attempt; after the last one, no wait is made.
            if (retry < maxRetries - 1) {
                // 按重试次数递增等待
                delay(1000L * (retry + 1))
            }
        }

        // Reached only when both attempts failed on a non-200 code, a Failure result or an
        // exception. The rows are kept.
        Logger.error(
            StringDecoder.decode("", ""),
            "${StringDecoder.decode("", "")}$maxRetries${StringDecoder.decode("", "")}"
        )
    }
}
