/*
 * Shares one OkHttp client and JSON media type, and offers suspend helpers that log a failure and
 * then notify a listener on the main dispatcher. Each helper logs first and then switches with
 * withContext, so the caller suspends until the callback or notifier finishes. errorCallback is a
 * mutable global hook read only by logMessage, and while it is null those reports go nowhere.
 */
package app.network

import strings.StringDecoder
import ad.loader.StringAppender
import ad.loader.TextBuilder
import analytics.Logger
import analytics.ThinkingTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

//重要的网络请求处理
object ApiClient {
    // 初始化时解码、但结果未被使用的字符串
    init {
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
    }

    val JSON_MEDIA_TYPE: MediaType = StringDecoder.decode("", "").toMediaType()
    /**
     * Each timeout is 30 seconds, and callTimeout caps the whole call at 30 seconds as well.
     * retryOnConnectionFailure lets OkHttp retry connection failures itself, apart from the manual
     * retry in UnAckOrderCallback.
     */
    val HTTP_CLIENT: OkHttpClient =
        OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true).build()

    var errorCallback: ((Boolean, String, Int, String) -> Any?)? = null

    // 内部统一封装：打印错误日志并在主线程回调错误
    internal suspend fun logAndDeliverError(
        code: Int,
        callback: (Boolean, Int, String, Boolean) -> Unit,
        errorCode: Int,
        message: String
    ) {
        Logger.error(
            Logger.logTag,
            TextBuilder.buildString("", "", StringAppender.appendWithIndex("", "", StringBuilder(), code), message)
        )
        Logger.error(
            Logger.logTag,
            message
        )

        withContext(Dispatchers.Main) {
            // The callback receives errorCode, not code, which appears only in the log, and its
            // first and last flags are always false.
            callback(false, errorCode, message, false)
        }
    }

    /**
     * 将回调切换到主线程执行。
     */
    internal suspend fun notifyOnMain(
        code: Int,
        message: String
    ) {
        withContext(Dispatchers.Main) {
            UnAckListNotifier(code, message)()
        }
    }

    //错误处理
    internal suspend fun deliverResult(
        code: Int,
        message: String,
        errorCode: Int,
        purchaseToken: String
    ) {
        Logger.error(
            Logger.logTag,
            TextBuilder.buildString("", "", StringAppender.appendWithIndex("", "", StringBuilder(), code), message)
        )

        withContext(Dispatchers.Main) {
            AckPurchaseNotifier(errorCode, purchaseToken)()
        }

        // Tracking runs after the main-thread notifier returns, back on the caller's dispatcher.
        ThinkingTracker.trackWithResult(errorCode, purchaseToken, message, false)
    }

    //打印错误日志，并在主线程回调
    internal suspend fun logMessage(
        source: String,
        code: Int,
        message: String
    ) {
        Logger.error(
            Logger.logTag,
            TextBuilder.buildString("", "", StringAppender.appendWithIndex("", "", StringBuilder(), code), message)
        )
        withContext(Dispatchers.Main) {
            errorCallback?.invoke(false, source, code, message)
        }

    }

}
