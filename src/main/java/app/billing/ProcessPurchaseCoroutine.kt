/*
 * Builds a PurchaseResultCallback for the purchase and suspends while the order is submitted on
 * the IO dispatcher, together with the product's type code.
 */
package app.billing

import app.network.submitOrder
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.PurchaseInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun processPurchaseCoroutine(
    purchaseInfo: PurchaseInfo,
    productType: ProductType,
    listener: BillingManager
) {
    val isConfigured = PurchaseTracker.isConfigured
    // A product missing from PurchaseTracker.productInfos gets code 1.
    val productTypeCode = PurchaseTracker.getProductTypeCode(purchaseInfo.product)
    // The order is submitted on the IO dispatcher
    PurchaseResultCallback(productType, purchaseInfo, listener).let {
        withContext(Dispatchers.IO) { submitOrder(it, purchaseInfo.product, productTypeCode) }
    }
}
