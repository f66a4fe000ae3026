/*
 * Retries a slot's ad load after a growing delay. The count goes up first, and a count above two
 * is logged and ends the retries. Otherwise the call waits and reloads only if the ad is still not
 * ready.
 */
package ads.session

import analytics.Logger
import strings.StringDecoder
import kotlinx.coroutines.delay
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

suspend fun retryLoad(slot: AdSlot) {
    slot.retryCount++
    if (slot.retryCount > 2) {
        Logger.debug(Logger.logTag, "${slot.getAdLabel()}${StringDecoder.decode("", "")}")
        return
    }
    // 3^retryCount 秒作为延迟时间（3的幂次增长）
    val delaySeconds = min(3.0.pow(slot.retryCount).toInt(), 60) // 最大60秒，避免无限增长
    val delayMillis = TimeUnit.SECONDS.toMillis(delaySeconds.toLong())
    delay(delayMillis)

    if (!slot.isReady()) {
        Logger.debug(Logger.logTag, "${slot.getAdLabel()}${StringDecoder.decode("", "")}${slot.retryCount}${StringDecoder.decode("", "")}")
        slot.ad?.load()
    }
}
