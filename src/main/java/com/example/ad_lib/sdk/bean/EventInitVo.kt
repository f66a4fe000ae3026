/*
 * Immutable value holding a code, a DataBean payload, a message and a traceId.
 */
package com.example.ad_lib.sdk.bean

data class EventInitVo(
    val code: Int,
    val data: DataBean,
    val message: String,
    val traceId: String
)
