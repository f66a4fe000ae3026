/*
 * Holds one SDK configuration record of ad id lists and nested RequestConfig, AjConfig,
 * ThinkingConfig and GpConfig objects, read and written through kotlinx.serialization.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so with default decoding settings every key must be present;
 * only the id lists, thConfig and fool may hold null.
 */
@Serializable
data class SDKConfig(
     var config_version: Int,
     var isAppKey: String,
     var bannerIds: List<String>?,
     var interIds: List<String>?,
     var rewardIds: List<String>?,
     var nativeAdIds: List<String>?,
     var requestConfig: RequestConfig,
     var ajConfig: AjConfig,
     var thConfig: ThinkingConfig?,
     var gpConfig: GpConfig,
     var fool: List<String>?
)
