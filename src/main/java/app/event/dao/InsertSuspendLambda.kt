/*
 * Holds an EventDao and a list of events, and invoking it suspends while the whole batch goes
 * through insertAll.
 */
package app.event.dao

import com.example.ad_lib.sdk.bean.Event

/**
 * 异步批量插入
 */
class InsertSuspendLambda(private val owner: EventDao, private val items: ArrayList<Event>) {
    suspend operator fun invoke(): Unit {
        owner.insertAll(items)
    }

    fun create(): InsertSuspendLambda {
        return InsertSuspendLambda(owner, items)
    }
}
