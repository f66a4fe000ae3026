/*
 * Sends unacknowledged orders with no pause, unlike DelayedUnAckOrderListTask, and step() returns
 * only after the sender finishes on IO.
 */
package ad.loader

import analytics.Logger
import app.network.UnAckOrderSender
import strings.StringDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 打印日志后在 IO 线程交给 [UnAckOrderSender] 处理。
 */
internal class UnAckOrderListTask {
    suspend fun step() {
        Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        withContext(Dispatchers.IO) {
            UnAckOrderSender()()
        }
    }
}
