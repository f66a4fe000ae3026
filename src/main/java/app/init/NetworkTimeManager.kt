/*
 * Holds the HTTP client and Moshi instance shared by both request classes, plus a time base for
 * server-aligned time. A request class stores a server time in baseWallTime and the matching
 * elapsedRealtime in baseElapsedTime, then sets timeCalibrated. getCalibratedTime adds the elapsed
 * time since that moment to the stored server time, and uses the device clock until calibration.
 * parseApiResult turns a JSON body into a Success or Failure result and never throws.
 */
package app.init

import analytics.Logger
import android.os.SystemClock
import com.example.ad_lib.sdk.bean.ApiResult
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import strings.StringDecoder as AnythingDecoder
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object NetworkTimeManager {
    // 用于标记是否已校准
    @Volatile
    var timeCalibrated: Boolean = false

    // 基准：起始时间（毫秒）和对应的系统 elapsedRealtime 值
    //基准时间推算时，使用 SystemClock.elapsedRealtime() 作为参考，这个值不会因系统时间调整而跳变。
    @Volatile
    var baseWallTime: Long = System.currentTimeMillis()
    @Volatile
    var baseElapsedTime: Long = SystemClock.elapsedRealtime()
    /**
     * Every request goes through this client: 30-second connect, read and write timeouts, retry on
     * connection failure, and LoggingInterceptor on each call.
     */
    val httpClient = OkHttpClient.Builder().apply {
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            addInterceptor(LoggingInterceptor())
            retryOnConnectionFailure(true)
        }.build()

    /**
     * KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin classes by reflection.
     */
    val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * A null decode result becomes a Failure wrapping an IOException, and any exception from the
     * adapter becomes a Failure carrying that exception.
     */
    fun <T> parseApiResult(responseJson: String, responseType: Class<T>): ApiResult<T> {
        val adapter = moshi.adapter(responseType)
        return try {
            val decodedObject = adapter.fromJson(responseJson)//把String转换成指定实体类
            if (decodedObject == null) {
                ApiResult.Failure(IOException(AnythingDecoder.decode("", "")))
            } else ApiResult.Success(decodedObject)
        } catch (e: Exception) {
            ApiResult.Failure(e)
        }
    }
    // 计算并返回校准后的当前时间（毫秒）
    fun getCalibratedTime(): Long {
        return if (timeCalibrated) {
            Logger.debug(Logger.logTag, AnythingDecoder.decode("", ""))
            // Example: calibrated at server time 1,000,000 ms with elapsed 50,000; when elapsed
            // reads 53,000 the result is 1,003,000, whatever the device clock says.
            val currentElapsed = SystemClock.elapsedRealtime()
            // 当前校准后时间 = 基准网络时间 + 从基准开始经过的时间
            baseWallTime + (currentElapsed - baseElapsedTime)
        } else {
            Logger.debug(Logger.logTag, AnythingDecoder.decode("", ""))
            // 如果尚未校准，则直接返回设备时间（作为备用）
            System.currentTimeMillis()
        }
    }

}
