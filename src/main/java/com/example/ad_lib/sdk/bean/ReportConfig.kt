package com.example.ad_lib.sdk.bean

/**
 * 对于上报的策略
 */
data class ReportConfig(
    val batchSize: Int,
    val immediateEventNames: List<String>?,
    val periodSeconds: Int
)
