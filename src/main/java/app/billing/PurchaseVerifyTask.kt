/*
 * Submits a purchase to the server on the IO dispatcher and routes the server's answer back to the
 * main thread. dispatchPurchaseResult first writes two preference entries and then picks a
 * companion handler: consumables go to onConsumablePurchased, other types go to onPurchased, and
 * failures go to onConsumeError. The success handlers share PurchaseTracker's cache and lists with
 * the rest of the billing code, notify AdManager.callback and send analytics. Every companion
 * handler does nothing when the manager has no failureHandler.
 */
package app.billing

import ad.loader.AdManager
import ad.loader.TextBuilder
import analytics.Logger
import analytics.PrefsManager
import analytics.ThinkingTracker
import android.os.Handler
import android.os.Looper
import strings.StringDecoder
import app.network.submitPurchaseTask
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 采购验证后台任务
 *
 * 在IO协程中提交采购信息，并根据提交结果在主线程通知上层采购成功或失败
 */
class PurchaseVerifyTask(
    private val purchaseInfo: PurchaseInfo,
    private val config: SDKConfig,
    private val attempt: Int,
    private val pendingToken: String?,
    private val amount: Double,
    private val orderId: String?,
    private val payload: String,
    private val productInfo: ProductInfo,
    private val manager: BillingManager,
    private val shouldAcknowledge: Boolean
) {
    /**
     * 执行：提交采购信息 + 结果分发
     */
    suspend fun run() {
        // lastSku is set before the network call, so it names this product even if submission
        // fails.
        PurchaseTracker.lastSku = purchaseInfo.product
        withContext(Dispatchers.IO) {
            // dispatchPurchaseResult posts its handlers to the main looper, so this callback needs
            // no particular thread.
            submitPurchaseTask(
                appKey = config.requestConfig.app_id,
                extraData = purchaseInfo.product,
                orderCurrency = orderId,
                purchasePrice = amount,
                paymentDeviceId = pendingToken,
                dataToken = payload,
                billingType = attempt,
                purchaseData = purchaseInfo.originalJson,
                purchaseSignature = purchaseInfo.signature,
                callback = { success, errorCode, message, isConfigured ->
                    dispatchPurchaseResult(success, errorCode, message, isConfigured)
                }
            )
        }
    }

    /**
     * 分发采购结果
     * 根据提交结果，通知上层采购成功或失败
     *
     * @param success 提交是否成功
     * @param errorCode 失败时的错误码
     * @param message 失败时的错误信息
     * @param isConfigured 为 false 时记录采购，否则只输出日志
     * @return true 表示处理完成
     */
    private fun dispatchPurchaseResult(success: Boolean, errorCode: Int, message: String, isConfigured: Boolean): Boolean {
        // 写入本地存储
        PrefsManager.getInstance().put(StringDecoder.decode("", "") + purchaseInfo.purchaseToken, payload)
        // Both entries are written before success is checked, so they are stored on failure too,
        // and the product entry is set to an empty string.
        PrefsManager.getInstance().put(StringDecoder.decode("", "") + productInfo.product, "")

        if (success) {
            // Only CONSUMABLE takes the first handler, while NON_CONSUMABLE, SUBSCRIPTION and any
            // other type go to onPurchased.
            if (purchaseInfo.skuProductType == SkuProductType.CONSUMABLE) {
                Handler(Looper.getMainLooper()).post {
                    onConsumablePurchased(manager, purchaseInfo, isConfigured, payload, shouldAcknowledge)
                }
            } else {
                Handler(Looper.getMainLooper()).post {
                    onPurchased(manager, purchaseInfo, isConfigured, payload, shouldAcknowledge)
                }
            }
        } else {
            // On failure the message is logged here and then passed with errorCode to
            // onConsumeError as a CONSUME_ERROR response.
            manager.log(TextBuilder.buildString("", "", StringBuilder(), message))
            Handler(Looper.getMainLooper()).post {
                onConsumeError(manager, message, errorCode)
            }
        }
        // The callback always returns true, whatever the outcome.
        return true
    }

    companion object {
        /**
         * 消耗品采购成功回调
         * 缓存采购记录、标记商品已购买、通知采购成功、上报事件
         */
        @JvmStatic
        fun onConsumablePurchased(
            manager: BillingManager,
            info: PurchaseInfo,
            isConfigured: Boolean,
            notification: String,
            flag: Boolean
        ) {
            // Returning early without a failure handler also skips caching, the success callback
            // and analytics.
            manager.failureHandler ?: return
            Logger.debug(StringDecoder.decode("", ""), StringDecoder.decode("", "") + info.product + StringDecoder.decode("", "") + isConfigured)
            // The purchase is cached under its token before listeners are told.
            PurchaseTracker.concurrentCache.put(info.purchaseToken, info)
            PrefsManager.getInstance().put(TextBuilder.buildString("", "", StringBuilder(), info.product), true)
            AdManager.callback?.onPurchaseSuccess(info)
            ThinkingTracker.trackFlagWithExtra(flag, info.product, notification)
            // trackPurchase runs only when isConfigured is false; otherwise the raw purchase JSON
            // is only logged.
            if (!isConfigured) {
                PurchaseTracker.trackPurchase(info, notification)
            } else {
                Logger.error(Logger.logTag, StringDecoder.decode("", "") + info.originalJson)
            }
        }

        /**
         * 通用采购成功回调
         * 按商品类型登记采购、缓存采购记录、通知采购成功、上报事件
         */
        @JvmStatic
        fun onPurchased(
            manager: BillingManager,
            info: PurchaseInfo,
            isConfigured: Boolean,
            notification: String,
            flag: Boolean
        ) {
            manager.failureHandler ?: return
            Logger.debug(StringDecoder.decode("", ""), StringDecoder.decode("", "") + info.product + StringDecoder.decode("", "") + isConfigured)

            // 根据商品类型添加到不同列表
            if (info.skuProductType == SkuProductType.NON_CONSUMABLE) {
                // The linear scan by product id keeps pendingPurchases free of duplicates, so a
                // second purchase of the same product is not added again.
                var found = false
                for (i in PurchaseTracker.pendingPurchases.indices) {
                    if (PurchaseTracker.pendingPurchases[i].product == info.product) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    PurchaseTracker.pendingPurchases.add(info)
                }
                // Within this handler only non-consumables get the true flag, and subscriptions
                // are tracked in purchaseList alone.
                PrefsManager.getInstance().put(TextBuilder.buildString("", "", StringBuilder(), info.product), true)
            } else if (info.skuProductType == SkuProductType.SUBSCRIPTION) {
                // Subscriptions use the same product-id scan against purchaseList.
                var found = false
                for (i in PurchaseTracker.purchaseList.indices) {
                    if (PurchaseTracker.purchaseList[i].product == info.product) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    PurchaseTracker.purchaseList.add(info)
                }
            }

            // From here on every type is handled alike, and types other than NON_CONSUMABLE and
            // SUBSCRIPTION reach this point without joining a list.
            PurchaseTracker.concurrentCache.put(info.purchaseToken, info)
            AdManager.callback?.onPurchaseSuccess(info)
            ThinkingTracker.trackFlagWithExtra(flag, info.product, notification)
            // As for consumables, the purchase is recorded only when isConfigured is false.
            if (!isConfigured) {
                PurchaseTracker.trackPurchase(info, notification)
            } else {
                Logger.error(Logger.logTag, StringDecoder.decode("", "") + info.originalJson)
            }
        }

        /**
         * 消耗失败回调
         * 分发失败结果
         */
        @JvmStatic
        fun onConsumeError(manager: BillingManager, errorMessage: String, code: Int) {
            // A missing failure handler drops the error silently.
            manager.failureHandler ?: return
            val error = BillingResponse(
                ErrorType.CONSUME_ERROR,
                errorMessage,
                code
            )
            BillingFailureHandler.handlePurchaseFailure(manager, error)
        }
    }
}
