/*
 * Processes the reply to the given request and, on success, merges the server's order list with
 * purchases left in PurchaseTracker's cache. The merged list goes to notifyUnAckPurchaseList on
 * the main dispatcher. One network failure is retried by re-enqueueing this same instance, which
 * is why retryCount persists between calls. Other failures go to ApiClient's main-thread
 * reporters.
 */
package app.network

import strings.StringDecoder
import ad.loader.TextBuilder
import analytics.Logger
import app.billing.PurchaseTracker
import com.example.ad_lib.sdk.bean.UnAckOrderBean
import com.example.ad_lib.sdk.bean.UnAckOrderResponse
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class UnAckOrderCallback(private val request: Request) : Callback {

    private var retryCount = 0

    override fun onFailure(call: Call, e: IOException) {
        // The test retryCount < 1 allows exactly one re-enqueue. The first failure sets the count
        // to 1 and retries, and a second failure reports through logMessage with code 0.
        if (retryCount < 1) {
            retryCount++
            ApiClient.HTTP_CLIENT.newCall(request).enqueue(this)
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                ApiClient.logMessage(
                    "",
                    0,
                    e.localizedMessage.orEmpty(),
                )
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            // The body is closed here because it is never read on this path.
            response.close()
            CoroutineScope(Dispatchers.Main).launch {
                ApiClient.notifyOnMain(
                    response.code,
                    response.message,
                )
            }
            return
        }

        // string() reads the whole body and closes it, so the body can be read only once here.
        val responseBody = response.body?.string()
        Logger.debug(Logger.logTag, TextBuilder.buildString("", "", StringBuilder(), responseBody))

        val unAckOrderResponse = Gson().fromJson(responseBody, UnAckOrderResponse::class.java)
        //非ack订单
        if (unAckOrderResponse.code == 200) {
            // 需要确认的订单
            val needAckPurchaseList = unAckOrderResponse.data
            // Tokens the server lists are removed from the cache first, so the remaining cache
            // entries below don't repeat them in the merged list.
            needAckPurchaseList?.forEach { product ->
                //移除需要ack的订阅
                PurchaseTracker.concurrentCache.remove(product.purchase_token)
            }

            val isUserReConfirmed = PurchaseTracker.isConfigured
            //缓存中剩余的订单
            val unAckPurchaseList =
                PurchaseTracker.concurrentCache.values.toList().map {
                    Logger.debug(Logger.logTag, StringDecoder.decode("", "") + it.product)
                    UnAckOrderBean(
                        it.purchaseToken,
                        it.product,
                        it.quantity
                    )
                }

            //后台查询需要ack的商品
            val unAckNeedPurchaseList = needAckPurchaseList?.map {
                UnAckOrderBean(
                    it.purchase_token,
                    it.w_product_name,
                    it.quantity
                )
            }

            //合并
            val mergedUnAckPurchaseList = ((unAckNeedPurchaseList
                ?: emptyList()) + unAckPurchaseList).toMutableList()

            // Server entries come before cached ones in the merged list. For example, two server
            // orders and one leftover cache entry give a list of three in that order.
            CoroutineScope(Dispatchers.Main).launch {
                notifyUnAckPurchaseList(mergedUnAckPurchaseList)
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                ApiClient.notifyOnMain(unAckOrderResponse.code, response.message)
            }
        }
    }
}
