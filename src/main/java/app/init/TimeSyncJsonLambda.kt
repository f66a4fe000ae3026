/*
 * Sends a signed JSON POST and parses the reply into whatever class responseType names, returning
 * an ApiResult without a fixed type. Parameters are signed by SignUtils.signParams, written to
 * JSON with the shared Moshi instance and posted on the shared client. A response header that
 * parses as a date is logged and passed to TDAnalytics.calibrateTime. Unlike the form request, it
 * leaves NetworkTimeManager's base and timeCalibrated as they were. Availability updates and
 * success or failure handling follow the same rules as the form request.
 */
package app.init

import analytics.Logger
import app.init.NetworkStateMonitor.networkAvailable
import app.init.NetworkTimeManager.httpClient
import app.init.NetworkTimeManager.moshi
import app.init.NetworkTimeManager.parseApiResult
import cn.thinkingdata.analytics.TDAnalytics
import com.example.ad_lib.sdk.bean.ApiResult
import com.squareup.moshi.adapter
import strings.StringDecoder as AnythingDecoder
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class TimeSyncJsonLambda(
    private val jsonParams: Map<String, Any?>,
    private val url: String,
    private val responseType: Class<*>,
) {
    suspend operator fun invoke(): ApiResult<*> {
        return try {
            // Signing works on a mutable copy, so jsonParams itself is left as given.
            val signParams = SignUtils.signParams(jsonParams.toMutableMap())
            // Values are written by Moshi's built-in adapters, so a value of a type Moshi cannot
            // write makes toJson throw into the outer catch.
            val adapter = moshi.adapter<Map<String, Any?>>()

            val jsonString = adapter.toJson(signParams)
            Logger.debug(AnythingDecoder.decode("", ""), AnythingDecoder.decode("", "") + jsonString)
            // toMediaTypeOrNull gives null for text it cannot parse, and the body then goes out
            // with no content type.
            val requestBody = jsonString.toRequestBody(AnythingDecoder.decode("", "").toMediaTypeOrNull())
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .build()

            val response = httpClient.newCall(request).execute()
            val serverDateStr = response.header(AnythingDecoder.decode("", ""))
            // With no header, calibration is skipped without logging.
            if (serverDateStr != null) {
                try {
                    val rfc1123Sdf = SimpleDateFormat(AnythingDecoder.decode("", ""), Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone(AnythingDecoder.decode("", "")) }
                    val serverDate = rfc1123Sdf.parse(serverDateStr)

                    serverDate?.let {
                        Logger.debug(
                            Logger.logTag,
                            AnythingDecoder.decode("", "") + it +
                                AnythingDecoder.decode("", "") + it.time +
                                AnythingDecoder.decode("", "") + System.currentTimeMillis()
                        )
                        // Only the analytics clock is set here; getCalibratedTime is not changed
                        // by this request.
                        TDAnalytics.calibrateTime(it.time)
                    }

                } catch (e: Exception) {
                    Logger.error(Logger.logTag, AnythingDecoder.decode("", "") + e.message)
                }
            }
            if (response.isSuccessful && response.body != null) {
                networkAvailable.postValue(true)
                val responseBody = response.body!!.string()

                // Because responseType is a Class of unknown type, the result can only be returned
                // as ApiResult<*>.
                parseApiResult(responseBody, responseType)
            } else {
                response.close()
                // Failed or bodyless responses are closed, and the Failure message carries the
                // status code and the reason text.
                ApiResult.Failure(IOException(AnythingDecoder.decode("", "") + response.code + AnythingDecoder.decode("", "") + response.message))
            }
        } catch (e: Exception) {
            // Same rule as the form request: only an exception whose message equals the decoded
            // text marks the network unavailable.
            if (AnythingDecoder.decode("", "") == e.message) {
                networkAvailable.postValue(false)
            }
            ApiResult.Failure(e)
        }
    }

}
