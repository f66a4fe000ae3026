/*
 * Serializable per-date record whose mutable string-to-count map defaults to empty, so input
 * without it still decodes.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
internal data class DailyData(
    val date: String,
    val timesMap: MutableMap<String, Int> = mutableMapOf()
)
