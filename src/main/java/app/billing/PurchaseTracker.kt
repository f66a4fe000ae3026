/*
 * Holds shared billing state in a single process-wide object and reports completed purchases to
 * analytics. getProductTypeCode maps a product's SKU type, looked up in productInfos, to a numeric
 * code. trackPurchase sends a revenue event to ThinkingTracker and, when an Adjust event key is
 * configured, to Adjust. It then sends an optional per-product Adjust event taken from
 * RequestUtils.paramsMap. The ArrayList and HashMap fields are not synchronized, unlike
 * concurrentCache.
 */
package app.billing

import ad.loader.AdManager
import analytics.Logger
import analytics.ThinkingTracker
import android.text.TextUtils
import app.network.RequestUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import strings.StringDecoder
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

internal object PurchaseTracker {
    
    val purchaseList = ArrayList<PurchaseInfo>()
    /**
     * Searched by getProductTypeCode, where the first entry whose product matches is used.
     */
    val productInfos = ArrayList<ProductInfo>()
    /**
     * Keyed by product id. When the purchased product has an entry, trackPurchase attaches its
     * value to the Adjust event.
     */
    val productTokens = HashMap<String, String>()
    val productMap = HashMap<String, Boolean>()
    val concurrentCache = ConcurrentHashMap<String, PurchaseInfo>()
    var isReady = false
    var isConfigured = false
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var billingManager: BillingManager
    var lastSku: String? = null
    val pendingPurchases = ArrayList<PurchaseInfo>()
    
    /**
     * Verifies that the current app has proper identity.
     * Throws IllegalArgumentException if app verification fails.
     */
    fun verifyAppIdentity() {
        val testDevices = AdManager.testDeviceIds
        // With no test device list the check is skipped and the method returns normally.
        if (testDevices != null) {
            for (deviceId in testDevices) {
                val context = AdManager.application
                // Ids are trimmed before comparison. Comparing with true treats a null result as
                // no match, and the first match returns early.
                if (FoolTools.isYou(context, deviceId.trim()) == true) {
                    Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
                    return
                }
            }
            // Reached only when a list exists but no entry matches, which includes an empty list.
            throw IllegalArgumentException(StringDecoder.decode("", ""))
        }
    }
    
    /**
     * Maps product types from SkuProductType to transaction type codes.
     */
    fun getProductTypeCode(product: String): Int {
        // A product that is not found and a product with a null skuProductType both give null
        // here.
        val skuProductType = productInfos.find { it.product == product }?.skuProductType
        // For example, SUBSCRIPTION gives 3 and NON_CONSUMABLE gives 2, while CONSUMABLE and
        // unknown products both give 1.
        return when (skuProductType) {
            null -> 1
            SkuProductType.SUBSCRIPTION -> 3
            SkuProductType.NON_CONSUMABLE -> 2
            SkuProductType.CONSUMABLE -> 1
        }
    }

    /**
     * The orderId argument is sent to both trackers in addition to purchaseInfo.orderId.
     */
    fun trackPurchase(purchaseInfo: PurchaseInfo, orderId: String) {
        if (purchaseInfo.skuProductType == SkuProductType.SUBSCRIPTION) {
            // The price comes from the first offer's first pricing phase. Any null along the chain
            // yields null, but an empty list makes get(0) throw IndexOutOfBoundsException.
            val micros = purchaseInfo.productInfo?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceAmountMicros
            val currencyCode = purchaseInfo.productInfo?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceCurrencyCode
            
            // Track with ThinkingTracker
            val orderIdParam = purchaseInfo.orderId
            val productId = purchaseInfo.product
            val productName = purchaseInfo.productInfo?.name ?: purchaseInfo.product
            val productType = 3 // Subscription type in ThinkingTracker
            // Converts micros to currency units, so 4_990_000 micros becomes 4.99. A missing price
            // is reported as 0.0.
            val amount = micros?.div(1_000_000.0) ?: 0.0
            val currency = currencyCode ?: StringDecoder.decode("", "")
            ThinkingTracker.trackRevenue(orderIdParam, productId, productName, productType, amount, currency, orderId)
            
            // Track with Adjust if available
            val adjustEventToken = AdManager.sdkConfig?.gpConfig?.adjust_event_key?.trim()
            // TextUtils.isEmpty is true for null, so a missing key or one that is blank after
            // trimming skips Adjust entirely.
            if (!TextUtils.isEmpty(adjustEventToken)) {
                val adjustEvent = AdjustEvent(adjustEventToken)
                // If micros is null, assign 0 and fall back to the default currency code
                adjustEvent.setRevenue(micros?.div(1_000_000.0) ?: 0.0, currencyCode ?: StringDecoder.decode("", ""))
                adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), purchaseInfo.orderId)
                adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), orderId)
                adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), purchaseInfo.product)
                adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), purchaseInfo.productInfo?.name ?: purchaseInfo.product)
                // Only products with a stored token get this extra callback parameter.
                if (productTokens.containsKey(purchaseInfo.product)) {
                    adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), productTokens[purchaseInfo.product])
                }
                Adjust.trackEvent(adjustEvent)
            }
        } else {
            // One-time purchases read their price from oneTimePurchaseOfferDetails, with no list
            // indexing.
            val offerDetails = purchaseInfo.productInfo?.oneTimePurchaseOfferDetails
            val micros = offerDetails?.priceAmountMicros
            val currencyCode = offerDetails?.priceCurrencyCode
            
            // Track with ThinkingTracker
            val orderIdParam = purchaseInfo.orderId
            val productId = purchaseInfo.product
            val productName = purchaseInfo.productInfo?.name ?: purchaseInfo.product
            // CONSUMABLE gives 1. Anything else, including a null type, gives 2, whereas
            // getProductTypeCode gives 1 for an unknown type.
            val productType = if (purchaseInfo.skuProductType == SkuProductType.CONSUMABLE) 1 else 2 // 1 for consumable
            val amount = micros?.div(1_000_000.0) ?: 0.0
            val currency = currencyCode ?: StringDecoder.decode("", "")
            ThinkingTracker.trackRevenue(orderIdParam, productId, productName, productType, amount, currency, orderId)
            
            // Track with Adjust if available
            val adjustEventToken = AdManager.sdkConfig?.gpConfig?.adjust_event_key?.trim()
            if (!TextUtils.isEmpty(adjustEventToken)) {
                val adjustEvent = AdjustEvent(adjustEventToken)
                // If micros is null, assign 0 and fall back to the default currency code
                adjustEvent.setRevenue(micros?.div(1_000_000.0) ?: 0.0, currencyCode ?: StringDecoder.decode("", ""))
                adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), purchaseInfo.orderId)
                adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), orderId)
                adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), purchaseInfo.product)
                adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), purchaseInfo.productInfo?.name ?: purchaseInfo.product)
                if (productTokens.containsKey(purchaseInfo.product)) {
                    adjustEvent.addCallbackParameter(StringDecoder.decode("", ""), productTokens[purchaseInfo.product])
                }
                Adjust.trackEvent(adjustEvent)
            }
        }
        
        // Extra Adjust event configured per product
        val revenueKey = StringDecoder.decode("", "") + purchaseInfo.product
        val paramsMap = RequestUtils.paramsMap
        // Runs for every product type after the main revenue event. This event carries no revenue
        // and no callback parameters.
        if (paramsMap != null && paramsMap.containsKey(revenueKey)) {
            val revenueEvent: String? = RequestUtils.paramsMap?.get(revenueKey)
            val purchaseEvent = AdjustEvent(revenueEvent)
            Adjust.trackEvent(purchaseEvent)
        }
    }

}
