/*
 * Declares a @Serializable list of ProduceBean for kotlinx.serialization. Each override forwards
 * straight to ArrayList, so membership, search, removal and size behave exactly as ArrayList's and
 * use ProduceBean's equals.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
class BMSProduceList : ArrayList<ProduceBean>() {
    override fun contains(element: ProduceBean): Boolean {
        return super.contains(element)
    }

    override fun indexOf(element: ProduceBean): Int {
        return super.indexOf(element)
    }

    override fun lastIndexOf(element: ProduceBean): Int {
        return super.lastIndexOf(element)
    }

    override fun remove(element: ProduceBean): Boolean {
        return super.remove(element)
    }

    override val size: Int
        get() = super.size
}
