package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

// 产品详细信息
@Serializable
data class ProduceBean(var productId: String, var dollar_price: String)
