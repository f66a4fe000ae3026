/*
 * Holds a serializable name and app key pair with a custom text form.
 */
package com.example.ad_lib.sdk.bean

import strings.StringDecoder as StringTable
import kotlinx.serialization.Serializable

@Serializable
data class BusinessBean(var name: String, var appKey: String = "") {
    override fun toString(): String {
        // Joins decoded fragments before name and before appKey, and closes with ')'.
        return StringBuilder()
            .append(StringTable.decode("", "")).append(name)
            .append(StringTable.decode("", "")).append(appKey).append(')')
            .toString()
    }
}
