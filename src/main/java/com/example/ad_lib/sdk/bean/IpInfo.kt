/*
 * Serializable kotlinx model holding an integer code, a msg string and a nested Data payload.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class IpInfo(
    val code: Int,
    val data: Data,
    val msg: String
)
