/*
 * Holds purchase settings: a flag, three nullable ProduceBean lists for consumable, non-consumable
 * and subscription items, and an event key, with a text form built from decoded labels.
 */
package com.example.ad_lib.sdk.bean

import strings.StringDecoder
import app.util.StringConcat
import kotlinx.serialization.Serializable

/**
 * Property names, including adjust_event_key, serve as the serialized field names.
 */
@Serializable
data class GpConfig(
    var isNeedPurchase: Boolean,
    var consumableIds: List<ProduceBean>?,
    var nonConsumableIds: List<ProduceBean>?,
    var subscribeIds: List<ProduceBean>?,
    var adjust_event_key: String?,
) {
    /**
     * Appends each field after a decoded label, then passes the builder, event key and closing
     * parenthesis to StringConcat.concat and returns its result.
     */
    override fun toString(): String {
        return StringConcat.concat(
            StringBuilder()
                .append(StringDecoder.decode("", ""))
                .append(isNeedPurchase).append(StringDecoder.decode("", ""))
                .append(consumableIds).append(StringDecoder.decode("", ""))
                .append(nonConsumableIds).append(StringDecoder.decode("", ""))
                .append(subscribeIds).append(StringDecoder.decode("", "")),
            adjust_event_key, ')'
        )
    }
}
