/*
 * A view over Play ProductDetails in which every property reads through on each access and nothing
 * is cached. Price fields try the one-time offer first and then the first subscription pricing
 * phase.
 */
package com.example.ad_lib.sdk.models

import com.android.billingclient.api.ProductDetails
import com.example.ad_lib.sdk.enums.SkuProductType

/**
 * A Play product with the SDK's class of it; the price fields come from the one-time offer,
 * or for a subscription from the first pricing phase of its first offer.
 */
class ProductInfo(val skuProductType: SkuProductType, val productDetails: ProductDetails) {
    val product: String get() = productDetails.productId
    val name: String get() = productDetails.name
    val oneTimePurchaseOfferDetails: ProductDetails.OneTimePurchaseOfferDetails?
        get() = productDetails.oneTimePurchaseOfferDetails
    val subscriptionOfferDetails: List<ProductDetails.SubscriptionOfferDetails>?
        get() = productDetails.subscriptionOfferDetails
    val priceAmountMicros: Long
        get() = oneTimePurchaseOfferDetails?.priceAmountMicros ?: firstPricingPhase()?.priceAmountMicros ?: 0L
    val priceCurrencyCode: String
        get() = oneTimePurchaseOfferDetails?.priceCurrencyCode ?: firstPricingPhase()?.priceCurrencyCode ?: ""

    /**
     * Later phases and later offers are never read.
     */
    private fun firstPricingPhase(): ProductDetails.PricingPhase? =
        subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()
}
