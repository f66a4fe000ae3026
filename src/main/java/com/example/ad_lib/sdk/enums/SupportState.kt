/*
 * A three-way answer: supported, client disconnected, or not supported.
 */
package com.example.ad_lib.sdk.enums

/**
 * Answer of the billing client's feature check.
 */
enum class SupportState {
    SUPPORTED,
    DISCONNECTED,
    NOT_SUPPORTED
}
