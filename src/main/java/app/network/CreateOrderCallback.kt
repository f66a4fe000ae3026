/*
 * Handles the asynchronous result of a create-order POST. A network failure re-enqueues the same
 * request once with this callback instance, and a second failure reports the IOException on the
 * main dispatcher. A successful body is parsed into CreateOrderResponse: code 200 stores the order
 * id in PrefsManager under a key ending in the tag, then notifies; any other code goes to
 * reportOrderError.
 */
package app.network

import analytics.Logger
import analytics.PrefsManager
import strings.StringDecoder
import com.example.ad_lib.sdk.bean.CreateOrderResponse
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class CreateOrderCallback(private val request: okhttp3.Request, private val tag: String) : Callback {
    /**
     * This counter is shared between the first call and its retry, because the retry enqueues this
     * same object rather than a new callback.
     */
    private var retryCount = 0 // Track retry attempts for this specific callback

    override fun onFailure(call: Call, e: IOException) {
        // The first failure moves retryCount from 0 to 1 and resends; the second failure sees 1
        // and takes the else branch.
        if (retryCount < 1) { // Only retry once
            retryCount++
            ApiClient.HTTP_CLIENT.newCall(request).enqueue(this)
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        } else {
            CoroutineScope(Dispatchers.Main).launch { reportIoError(tag, e) }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            response.close()
            CoroutineScope(Dispatchers.Main).launch { ResponseMessageLambda(tag, response)() }
            return
        }
        val decrypted = response.body?.string()
        Logger.debug(Logger.logTag, StringDecoder.decode("", "") + decrypted)
        val parsed = Gson().fromJson(decrypted, CreateOrderResponse::class.java)
        // Only the code inside the parsed body decides success here, because the HTTP status was
        // already checked above.
        when (parsed.code) {
            200 -> {
                val w_order_id = parsed.data.w_order_id
                PrefsManager.getInstance().put(StringDecoder.decode("", "") + tag, w_order_id)
                CoroutineScope(Dispatchers.Main).launch { notifyOrderCreated(w_order_id) }
            }
            else -> CoroutineScope(Dispatchers.Main).launch { reportOrderError(tag, parsed) }
        }
    }
}
