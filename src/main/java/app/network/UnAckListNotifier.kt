/*
 * Snapshots the unacknowledged purchases held by PurchaseTracker, hands them to the ad callback as
 * UnAckOrderBean entries, then logs the error code and message.
 */
package app.network

import ad.loader.AdManager
import analytics.Logger
import app.billing.PurchaseTracker
import com.example.ad_lib.sdk.bean.UnAckOrderBean
import strings.StringDecoder

class UnAckListNotifier(
    val code: Int,
    val message: String
) {
    operator fun invoke() {

        // Copying the values to a list first gives a fixed snapshot of the concurrent cache before
        // mapping.
        val list =  PurchaseTracker.concurrentCache.values.toList().map{
            Logger.debug(Logger.logTag ,StringDecoder.decode("", "")+it.product)
            UnAckOrderBean(it.purchaseToken,it.product, it.quantity )
        }
        AdManager.callback?.onUnAckPurchaseListFetched( list.toMutableList())
        Logger.error(
            Logger.logTag, StringDecoder.decode("", "") + code + StringDecoder.decode("", "") + message
        )
    }
}
