/*
 * Wraps one required ReportConfig; unlike Data, it has no kotlinx.serialization annotation.
 */
package com.example.ad_lib.sdk.bean

data class DataBean(
    val reportConfig: ReportConfig
) {
}
