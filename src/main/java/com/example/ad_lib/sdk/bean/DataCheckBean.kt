/*
 * Carries one integer purchase type, serializable with kotlinx.serialization, decoded as the data
 * payload of a response.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class DataCheckBean(
    val purchase_type: Int
)
