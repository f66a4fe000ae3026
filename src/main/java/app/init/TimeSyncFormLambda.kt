/*
 * Sends a signed form POST and turns the reply into an ApiResult of UserLoginApiResponse, using
 * the reply to calibrate the clock along the way. Parameters pass through
 * SignUtils.addSignedParams, become form fields and go out on the shared client. A response header
 * that parses as a date becomes the new base in NetworkTimeManager and is also passed to
 * TDAnalytics.calibrateTime. A successful response with a body marks the network available and is
 * parsed by parseApiResult, and every other outcome, thrown errors included, becomes a Failure.
 */
package app.init

import analytics.Logger
import android.os.SystemClock
import app.init.NetworkStateMonitor.networkAvailable
import app.init.NetworkTimeManager.baseElapsedTime
import app.init.NetworkTimeManager.baseWallTime
import app.init.NetworkTimeManager.httpClient
import app.init.NetworkTimeManager.parseApiResult
import app.init.NetworkTimeManager.timeCalibrated
import cn.thinkingdata.analytics.TDAnalytics
import com.example.ad_lib.sdk.bean.ApiResult
import com.example.ad_lib.sdk.bean.UserLoginApiResponse
import strings.StringDecoder as AnythingDecoder
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.FormBody
import okhttp3.Request

internal class  TimeSyncFormLambda(
    private val formParams: Map<String, String>,
    private val url: String,
) {
    suspend operator fun invoke(): ApiResult<UserLoginApiResponse> {
        return try {
            val signParams =
                SignUtils.addSignedParams(formParams.toMutableMap())
            val extrasBuilder = FormBody.Builder()
            for ((key, value) in signParams) {
                extrasBuilder.add(key, value)
            }
            val newExtrasBody = extrasBuilder.build()
            val request = Request.Builder()
                .url(url)
                .post(newExtrasBody)
                .build()
            // execute blocks the calling thread until the reply arrives; a network or I/O error
            // throws into the outer catch.
            val response = httpClient.newCall(request).execute()
            val serverDateStr = response.header(AnythingDecoder.decode("", ""))
            // A missing header is only logged, and the body is still handled below.
            if (serverDateStr == null) {
                Logger.error(Logger.logTag, AnythingDecoder.decode("", ""))
            } else {
                // Parse errors are caught here, so a bad header alone never turns a good response
                // into a Failure.
                try {
                    val rfc1123Sdf = SimpleDateFormat(AnythingDecoder.decode("", ""), Locale.US)
                        .apply { timeZone = TimeZone.getTimeZone(AnythingDecoder.decode("", "")) }
                    val serverDate = rfc1123Sdf.parse(serverDateStr)

                    serverDate?.let {
                        // Both base values are written before timeCalibrated is set, so a reader
                        // that sees the flag true also sees the new pair.
                        baseWallTime = it.time
                        baseElapsedTime = SystemClock.elapsedRealtime()

                        timeCalibrated = true
                        Logger.debug(
                            Logger.logTag,
                            AnythingDecoder.decode("", "") + it +
                                AnythingDecoder.decode("", "") + it.time +
                                AnythingDecoder.decode("", "") + System.currentTimeMillis()
                        )
                        // The analytics SDK gets the same server time, so its event times line up
                        // with getCalibratedTime.
                        TDAnalytics.calibrateTime(it.time)
                    }

                } catch (e: Exception) {
                    Logger.error(Logger.logTag, AnythingDecoder.decode("", "") + e.localizedMessage)
                }
            }
            // Both the status and the presence of a body must hold; otherwise the response is
            // closed and the Failure message carries its string form.
            if (response.isSuccessful && response.body != null) {
                networkAvailable.postValue(true)
                // string reads the whole body into memory, and its text goes to parseApiResult.
                val responseJson = response.body!!.string()
                parseApiResult(responseJson, UserLoginApiResponse::class.java)
            } else {
                response.close()
                ApiResult.Failure(IOException(AnythingDecoder.decode("", "") + response))
            }
        } catch (e: Exception) {
            // Only an exception whose message equals the decoded text posts false; other errors
            // just become a Failure.
            if (AnythingDecoder.decode("", "") == e.message) {
                networkAvailable.postValue(false)
            }
            ApiResult.Failure(e)
        }

    }

}
