/*
 * Handles the OkHttp result of a purchase-verification POST and turns each outcome into one call
 * of the four-argument result callback. A network failure is retried once by re-enqueueing the
 * same request with this same instance, so the retry counter carries over between attempts.
 * Non-2xx statuses go straight to a report helper. A successful body is logged, parsed as a
 * DataCheckResponse and routed by its code field. Every report is launched on the main dispatcher,
 * so the callback runs on the main thread.
 */
package app.network

import analytics.Logger
import com.example.ad_lib.sdk.bean.DataCheckResponse
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import strings.StringDecoder
import java.io.IOException

class PurchaseRequestCallback(
    private val request: Request,
    private val callback: (isSuccess: Boolean, errorCode: Int, message: String, isConfigured: Boolean) -> Unit
) : Callback {

    /**
     * Kept per instance, and the retry re-enqueues this same object, so the count survives across
     * attempts.
     */
    private var retryCount = 0

    override fun onFailure(
        call: Call,
        e: IOException
    ) {
        val maxRetries = 1
        // With maxRetries at 1, the first failure sends the request again and the second failure
        // falls through to the error report.
        if (retryCount < maxRetries) {
            retryCount++
            ApiClient.HTTP_CLIENT.newCall(request).enqueue(this)
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            reportIoError(callback, e)
        }
    }

    override fun onResponse(
        call: Call,
        response: Response
    ) {
        if (!response.isSuccessful) {
            response.close()
            CoroutineScope(Dispatchers.Main).launch {
                reportHttpStatusError(response, callback)
            }
            return
        }
        // OkHttp lets a body be read only once, so the text is kept here and used for both the log
        // line and parsing.
        val body = response.body?.string()
        val responseMessage = "${StringDecoder.decode("", "")}$body"
        Logger.debug(
            tag = Logger.logTag,
            message = responseMessage
        )
        val dataResponse = Gson().fromJson(body, DataCheckResponse::class.java)
        val responseCode = dataResponse.code
        // Code 200 is sent on as the verification result. Code 0 and codes 3001 to 3003 each map
        // to their own report, and any other code goes to the generic handler along with the
        // parsed response.
        when (responseCode) {
            0 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    reportResponseCode(response, callback)
                }
                return
            }
            200 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    notifyDataCheckResult(callback, dataResponse)
                }
                return
            }
            3001 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    notifyResponseError(response, callback)
                }
            }
            3002 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    reportResponseError(response, callback)
                }
            }
            3003 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    reportBillingError(response, callback)
                }
            }
            else -> {
                CoroutineScope(Dispatchers.Main).launch {
                    reportHttpError(response, callback, dataResponse)
                }
            }
        }
    }
}
