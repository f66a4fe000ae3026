/*
 * Stored in ProductInfo and read back through PurchaseInfo.skuProductType.
 */
package com.example.ad_lib.sdk.enums

/**
 * The SDK's class of a product: consumable, non-consumable (one-time in-app) or subscription.
 */
enum class SkuProductType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION
}
