package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

/**
 * The Adjust part of the SDK config: the app token.
 */
@Serializable
data class AjConfig(
    var token: String
)
