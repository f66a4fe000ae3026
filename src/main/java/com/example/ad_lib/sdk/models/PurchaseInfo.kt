/*
 * Pairs a Purchase with its ProductInfo. The product id and type come from the ProductInfo and the
 * rest from the Purchase, read on each access.
 */
package com.example.ad_lib.sdk.models

import com.android.billingclient.api.Purchase
import com.example.ad_lib.sdk.enums.SkuProductType

/**
 * A Play purchase together with the product it bought.
 */
class PurchaseInfo(val productInfo: ProductInfo, private val purchase: Purchase) {
    val product: String get() = productInfo.product
    val skuProductType: SkuProductType get() = productInfo.skuProductType
    val originalJson: String get() = purchase.originalJson
    val signature: String get() = purchase.signature
    val purchaseToken: String get() = purchase.purchaseToken
    val quantity: Int get() = purchase.quantity
    val isAcknowledged: Boolean get() = purchase.isAcknowledged
    /**
     * A null orderId becomes an empty string, so this property is never null.
     */
    val orderId: String get() = purchase.orderId ?: ""
}
