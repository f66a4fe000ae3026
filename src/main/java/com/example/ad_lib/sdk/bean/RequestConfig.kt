/*
 * Serializable holder of an app name and app id; property names become the serialized keys.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class RequestConfig(
    var app_name: String,
    var app_id: String
)
