/*
 * Runs the unacknowledged-order sender after a fixed pause, and suspends the caller until the send
 * finishes.
 */
package ad.loader

import analytics.Logger
import app.network.UnAckOrderSender
import strings.StringDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 打印日志并延迟 1.5 秒后，在 IO 线程交给 [UnAckOrderSender] 处理。
 */
internal class DelayedUnAckOrderListTask {
    suspend fun step() {
        Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        // delay suspends rather than blocks, so a cancelled coroutine stops here and never sends.
        delay(1500)
        withContext(Dispatchers.IO) {
            UnAckOrderSender()()
        }
    }
}
