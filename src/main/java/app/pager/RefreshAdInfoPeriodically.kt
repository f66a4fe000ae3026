/*
 * While active, redraws the fragment's ad info every 5 s, first after 5 s, and skips a pass while
 * rootView is null.
 */
package app.pager

import com.example.ad_lib.test.FragmentTwo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.refreshAdInfoPeriodically(fragment: FragmentTwo) {
    while (isActive) {
        delay(5000)
        fragment.rootView?.let { fragment.updateAdInfo(it) }
    }
}
