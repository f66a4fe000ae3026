package app.billing

import app.network.SubmitOrderLambda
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
    val productTypeCode = PurchaseTracker.getProductTypeCode(purchaseInfo.product)
    // The order is submitted on the IO dispatcher
    AdInitCoroutine(productType, purchaseInfo, listener).let {
        withContext(Dispatchers.IO, SubmitOrderLambda(it, purchaseInfo.product, productTypeCode))
    }
}
