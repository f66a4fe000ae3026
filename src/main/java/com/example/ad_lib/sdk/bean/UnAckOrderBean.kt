/*
 * Holds a purchase token, product name and quantity for serialization.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

/**
 * Property names, underscores included, become the serialized field names.
 */
@Serializable
data class UnAckOrderBean(
    val purchase_token: String,
    val w_product_name:String,
    val quantity:Int
)
