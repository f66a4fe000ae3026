/*
 * Handles the OkHttp result of an acknowledgement request for one purchase token. A transport
 * failure re-enqueues the same request once on `ApiClient.HTTP_CLIENT`, reusing this callback
 * instance. A second failure reports `CODE_PROPS_ACK_ERROR3`. A non-2xx status reports
 * `CODE_PROPS_ACK_ERROR6`. A 2xx body is parsed as `AckResponse`: a body code of 200 leads to
 * `notifyAckSuccess` plus a tracker event, and anything else reports `CODE_PROPS_ACK_ERROR7`.
 * Results and the success notification run on the main dispatcher.
 */
package app.network

import ad.loader.TextBuilder
import analytics.Logger
import analytics.ThinkingTracker
import com.example.ad_lib.sdk.bean.AckResponse
import com.example.ad_lib.sdk.bean.BillingCode
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

internal class RequestCallback(
    private val request: Request,
    private val purchaseToken: String
) : Callback {

    /**
     * The count survives the retry because the retry enqueues this same instance. The first
     * failure sees 0 and retries; the second sees 1 and reports.
     */
    private var retryCount = 0

    override fun onFailure(call: Call, e: IOException) {
        // The request is retried once before the failure is reported.
        if (retryCount < 1) {
            retryCount++
            ApiClient.HTTP_CLIENT.newCall(request).enqueue(this)
            return
        }

        // Passes -1 as the status because no HTTP response exists on this path.
        CoroutineScope(Dispatchers.Main).launch {
            BillingCode.getMessageByCode(BillingCode.CODE_PROPS_ACK_ERROR3).let  { msg ->
                ApiClient.deliverResult(-1, msg, BillingCode.CODE_PROPS_ACK_ERROR3, purchaseToken)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            // Only the status code is used after this, so the body is closed before reporting.
            response.close()
            CoroutineScope(Dispatchers.Main).launch {
                ApiClient.deliverResult(
                    response.code,
                    BillingCode.getMessageByCode(BillingCode.CODE_PROPS_ACK_ERROR6),
                    BillingCode.CODE_PROPS_ACK_ERROR6,
                    purchaseToken
                )
            }
            return
        }

        // The body can be read only once, so it is kept in `result` for both logging and parsing.
        val result = response.body?.string()
        Logger.debug(Logger.logTag, TextBuilder.buildString("", "", StringBuilder(), result))
        val respData = Gson().fromJson(result, AckResponse::class.java)
        // Checks the code inside the JSON body, not the HTTP status. For example, HTTP 200 with a
        // body code of 500 goes to the ERROR7 branch, which receives 200.
        if (respData.code == 200) {
            CoroutineScope(Dispatchers.Main).launch {
                notifyAckSuccess()
            }
            // Runs on the OkHttp callback thread right after `notifyAckSuccess` is scheduled on
            // main, so the two are not ordered against each other.
            ThinkingTracker.trackWithResult(
                0,
                purchaseToken,
                "",
                true
            )
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                ApiClient.deliverResult(
                    response.code,
                    BillingCode.getMessageByCode(BillingCode.CODE_PROPS_ACK_ERROR7),
                    BillingCode.CODE_PROPS_ACK_ERROR7,
                    purchaseToken
                )
            }
        }
    }
}
