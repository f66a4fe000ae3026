/*
 * Kept in BillingResponse.errorType beside the raw response code and message. Callers can branch
 * on the type while the code and message stay available for logging.
 */
package com.example.ad_lib.sdk.enums

/**
 * Billing failure types, one per group of codes in [com.example.ad_lib.sdk.bean.BillingCode]
 * (BILLING_ERROR: any other Play billing result).
 */
enum class ErrorType {
    CLIENT_NOT_READY,
    CLIENT_DISCONNECTED,
    PRODUCT_NOT_EXIST,
    CONSUME_ERROR,
    USER_CANCELED,
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    ITEM_UNAVAILABLE,
    DEVELOPER_ERROR,
    ERROR,
    ITEM_ALREADY_OWNED,
    PLATFORM_ERROR,
    NETWORK_ERROR,
    FEATURE_NOT_SUPPORTED,
    BILLING_ERROR
}
