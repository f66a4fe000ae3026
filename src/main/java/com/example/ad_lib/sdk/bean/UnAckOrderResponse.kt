/*
 * Serializable response holding a status code, a nullable list of UnAckOrderBean entries, a
 * message and a trace id. Its equals, hashCode and toString are written by hand and use all four
 * fields in declaration order, so objects with matching fields compare and hash alike.
 */
package com.example.ad_lib.sdk.bean

import strings.StringDecoder as StringTable
import kotlinx.serialization.Serializable

@Serializable
data class UnAckOrderResponse(
    val code: Int,
    val data: List<UnAckOrderBean>?,
    val message: String,
    val trace_id: String
)
{
    override fun toString(): String =
            StringTable.lookup("", "") + code +
            StringTable.lookup("", "") + data +
            StringTable.lookup("", "") + message +
            StringTable.lookup("", "") + trace_id + ')'

    /**
     * Multiplies the running hash by 31 before adding each field, and a null data list adds 0.
     */
    override fun hashCode(): Int = ((code.hashCode() * 0x1f + (data?.hashCode() ?: 0)) * 0x1f + message.hashCode()) * 0x1f + trace_id.hashCode()

    override fun equals(other:Any?): Boolean
    {
        if (this === other) return true
        if (other !is UnAckOrderResponse) return false
        
        if (code != other.code) return false
        if (data != other.data) return false
        if (message != other.message) return false
        if (trace_id != other.trace_id) return false


        return true
    }

}
