/*
 * Holds the fields of one request as a mutable record that kotlinx.serialization encodes and
 * decodes, using each property name as its key.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding throws when any key is missing.
 */
@Serializable
data class XXXRequest(
    var app_id: String,
    var purchase_data: String,
    var signature: String,
    var gaid: String,
    var w_type: Int,
    var w_product_name: String,
    var w_d_revenue: String,
    var w_revenue: Double,
    var w_currency: String,
    var w_order_id: String,
    var ts: Int,
    var ver: String,
    var sdk_ver: String,
    var tz: String,
)
