/*
 * Acts as the four-argument result function for a purchase request. On success it hands the
 * purchase to manager.verifyPurchase, and on failure it posts a platform-error report to the main
 * thread. Analytics events go through ThinkingTracker for every product type except COMBINED.
 */
package app.billing

import analytics.ThinkingTracker
import android.os.Handler
import android.os.Looper
import strings.StringDecoder
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.PurchaseInfo

/**
 * 采购结果回调
 *
 * - 成功：完成采购
 * - 失败：上报平台错误给上层监听器
 * 非组合商品会额外上报事件
 */
class PurchaseResultCallback(
    private val productType: ProductType,
    private val purchaseInfo: PurchaseInfo,
    private val manager: BillingManager
) : (Boolean, String, Int, String) -> Boolean {
    /**
     * 执行：处理结果
     * @param success 是否成功
     * @param message 结果消息
     * @param errorCode 错误码
     * @param traceId 失败时上报的附加信息
     */
    override fun invoke(success: Boolean, message: String, errorCode: Int, traceId: String): Boolean {
        if (success) {
            // COMBINED products skip the event, and for them verifyPurchase also receives false as
            // its third argument.
            if (productType != ProductType.COMBINED) {
                ThinkingTracker.trackAdEvent(purchaseInfo.product, true, true, message, 0, "")
            }
            manager.verifyPurchase(purchaseInfo, message, productType != ProductType.COMBINED)
        } else {
            if (productType != ProductType.COMBINED) {
                ThinkingTracker.trackAdEvent(purchaseInfo.product, false, false, message, errorCode, traceId)
            }
            // The report is posted to the main looper, so the failure handler runs on the main
            // thread.
            Handler(Looper.getMainLooper()).post {
                reportPlatformError(manager, errorCode)
            }
        }
        // The result is true on both branches.
        return true
    }

    companion object {
        /**
         * 上报平台错误给上层监听器
         */
        @JvmStatic
        fun reportPlatformError(manager: BillingManager, errorCode: Int) {
            // Nothing is reported when no failure handler is set.
            manager.failureHandler ?: return
            val error = BillingResponse(
                ErrorType.PLATFORM_ERROR,
                StringDecoder.decode("", ""),
                errorCode
            )
            BillingFailureHandler.handlePurchaseFailure(manager, error)
        }
    }
}
