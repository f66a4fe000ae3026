/*
 * Serializable holder of an Int code and a message string; both fields are read-only.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class AckResponse(
    val code: Int,
    val message: String
)
