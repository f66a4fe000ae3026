/*
 * Holds an IP address and its location names as strings; kotlinx.serialization decoding fails if
 * any key is missing, since no property has a default.
 */
package com.example.ad_lib.sdk.bean

@kotlinx.serialization.Serializable
data class Data(
    val city: String,
    val district: String,
    val global: String,
    val ip_address: String,
    val nation: String,
    val nation_name_en: String,
    val nation_name_en_abbr: String,
    val province: String
) {
}
