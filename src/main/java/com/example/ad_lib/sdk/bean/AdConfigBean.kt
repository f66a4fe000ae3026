package com.example.ad_lib.sdk.bean

/**
 * 一个广告单元的配置：[business] 为广告网络名（BusinessBean.name），[type] 为广告类型（AdCache 的位置键），
 * [tag] 为第三个配置串（代码中看不出含义），[adPosition] 为广告单元 ID
 */
data class AdConfigBean(
    val business: String,
    val type: String,
    val tag: String,
    val adPosition: String
)
