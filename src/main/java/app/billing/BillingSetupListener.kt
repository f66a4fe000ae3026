/*
 * Reacts to Play Billing connection changes on behalf of a BillingManager and keeps its
 * isConnected flag current. A lost or failed connection is logged and handed to retryConnection. A
 * successful setup drains the in-app and subscription product queues shared with the caller by
 * querying their details.
 */
package app.billing

import strings.StringDecoder
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * 计费设置监听器
 * 实现 BillingClientStateListener，监听 Google Play Billing 连接状态变化
 * - 断开连接时自动重试
 * - 连接成功后处理待处理的队列任务
 * - 设置失败时重试连接
 */
class BillingSetupListener(
    private val manager: BillingManager,
    private val inAppQueue: ArrayList<QueryProductDetailsParams.Product>,
    private val subsQueue: ArrayList<QueryProductDetailsParams.Product>
) : BillingClientStateListener {

    /**
     * 计费服务断开连接回调
     * 标记未连接状态并触发重试
     */
    override fun onBillingServiceDisconnected() {
        manager.isConnected = false
        manager.log(StringDecoder.decode("", ""))
        manager.retryConnection()
    }

    /**
     * 计费设置完成回调
     * 根据返回码处理连接成功或失败
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        // The flag is cleared first, so every result except OK leaves the manager marked
        // disconnected.
        manager.isConnected = false
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // 连接成功，处理待处理的队列任务
                manager.isConnected = true
                manager.log(StringDecoder.decode("", ""))
                // Each queue is queried only when it holds products, and the lists are used as
                // passed without being cleared here.
                if (inAppQueue.isNotEmpty()) {
                    manager.queryProductDetails(StringDecoder.decode("", ""), inAppQueue)
                }
                if (subsQueue.isNotEmpty()) {
                    manager.queryProductDetails(StringDecoder.decode("", ""), subsQueue)
                }
            }
            // BILLING_UNAVAILABLE and every other non-OK code take the same log-and-retry path.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                manager.log(StringDecoder.decode("", ""))
                manager.retryConnection()
            }
            else -> {
                manager.log(StringDecoder.decode("", ""))
                manager.retryConnection()
            }
        }
    }
}
