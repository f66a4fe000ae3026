/*
 * Serializable login API response carrying a status code, a message and an optional LoginResponse,
 * whose equals, hashCode and toString use these three fields in that order.
 */
package com.example.ad_lib.sdk.bean

import strings.StringDecoder as StringTable
import kotlinx.serialization.Serializable

@Serializable
data class UserLoginApiResponse(
    val code: Int,
    val message: String,
    val data: LoginResponse?
) {
    override fun toString(): String = StringTable.lookup("", "") + code + StringTable.lookup("", "") + message + StringTable.lookup("", "") + data + ')'

    /**
     * Combines the fields with multiplier 31, and null data adds 0, so objects that equals treats
     * as equal also get equal hashes.
     */
    override fun hashCode(): Int = ((code.hashCode() * 0x1f + message.hashCode()) * 0x1f + (data?.hashCode() ?: 0))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserLoginApiResponse) return false

        if (code != other.code) return false
        if (message != other.message) return false
        if (data != other.data) return false

        return true

    }

}
