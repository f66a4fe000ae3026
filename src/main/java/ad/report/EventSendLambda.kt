/*
 * Suspending wrapper that passes each Event straight to EventReporter.enqueueEvent.
 */
package ad.report

import com.example.ad_lib.sdk.bean.Event

internal suspend fun EventSendLambda(event: Event) {
        EventReporter.enqueueEvent(event)
    }
