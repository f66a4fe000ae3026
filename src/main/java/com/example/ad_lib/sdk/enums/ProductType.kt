/*
 * Tells onPurchasedProductsFetched which source produced the purchase list.
 */
package com.example.ad_lib.sdk.enums

/**
 * Source of a list of purchases: the in-app or subscription query, or the purchases-updated listener (COMBINED).
 */
enum class ProductType {
    INAPP,
    SUBS,
    COMBINED
}
