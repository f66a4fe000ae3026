/*
 * Holds an interval, an action, an optional job and the last run's duration.
 */
package analytics

import kotlinx.coroutines.Job

class TimedTask(
    val intervalMs: Long,
    val action: () -> Unit
) {
    var job: Job? = null
    var lastDurationMs = 0L
}
