/*
 * Serializable holder of an app id, purchase token, Int ts, two version strings and tz; all fields
 * are mutable vars.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class AckRequest(
    var app_id: String,
    var purchase_token: String,
    var ts: Int,
    var ver: String,
    var sdk_ver: String,
    var tz: String
)
