/*
 * Wraps a single order id string for serialization with kotlinx.serialization.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class OrderBean(val w_order_id: String)
