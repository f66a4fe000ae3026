package com.example.ad_lib.sdk.bean

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room Entity - 事件表
 */
@Entity(tableName = "events")
data class Event(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    // 事件基础信息
    val eventUuid: String,
    val eventName: String,
    val eventTime: Long,
    val duration: Long? = null,

    // 关卡信息
    val levelId: Long? = null,
    val levelTime: Long? = null,
    val levelProgress: Int? = null,

    // 广告信息
    val adScene: String? = null,
    val adUnitId: String? = null,
    val adNetwork: String? = null,
    val adRevenue: Double? = null,
    val adAuctionId: String? = null,

    // 订单信息
    val orderId: String? = null,
    val orderPId: String? = null,
    val productType: String? = null,
    val productId: String? = null,
    val productName: String? = null,
    val productUsd: Double? = null,
    val revenueLocal: Double? = null,
    val currency: String? = null,

    // 自定义字段
    val f1: String? = null,
    val f2: String? = null,
    val f3: String? = null,
    val f4: String? = null,
    val f5: String? = null
)
