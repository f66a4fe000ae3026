/*
 * Immutable value holding a code, a message and a traceId, without any payload field.
 */
package com.example.ad_lib.sdk.bean

data class EventSendResponse(
    val code: Int,
    val message: String,
    val traceId: String
)
