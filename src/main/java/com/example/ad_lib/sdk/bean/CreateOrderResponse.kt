/*
 * Serializable reply carrying an integer code, a message and a required OrderBean payload;
 * decoding fails if any field is absent.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateOrderResponse(
    val code: Int,
    val message: String,
    val data: OrderBean
)
