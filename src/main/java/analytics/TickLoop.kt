package analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Runs the task's action repeatedly, shortening each wait by the last run's duration
suspend fun CoroutineScope.tickLoop(tt: TimedTask) {
    if (!isActive)
        return
    delay(tt.intervalMs - tt.lastDurationMs)
    while (true) {
        val ts = System.currentTimeMillis()
        tt.action()
        tt.lastDurationMs = System.currentTimeMillis() - ts
        if (!isActive)
            return
        delay(tt.intervalMs - tt.lastDurationMs)
    }
}
