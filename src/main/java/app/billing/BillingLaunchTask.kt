/*
 * Starts a purchase for one product by looking up its type code, building a PurchaseCallback, and
 * submitting the order off the caller's thread.
 */
package app.billing

import android.app.Activity
import app.network.submitOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 采购启动任务
 *
 * 获取商品类型编码、构建采购回调后，在IO协程中提交订单
 */
class BillingLaunchTask(
    private val productId: String,
    private val manager: BillingManager,
    private val activity: Activity
) {
    /**
     * 执行：获取商品类型编码 -> 构建回调 -> 提交订单
     */
    suspend fun run() {
        val productTypeCode = PurchaseTracker.getProductTypeCode(productId)
        val callback = PurchaseCallback(manager, activity, productId)
        // run suspends here until submitOrder returns on the IO dispatcher.
        withContext(Dispatchers.IO) {
            submitOrder(
                callback = callback,
                tag = productId,
                productType = productTypeCode
            )
        }
    }
}
