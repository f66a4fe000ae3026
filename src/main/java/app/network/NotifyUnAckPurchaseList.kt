/*
 * Passes a list of unacknowledged orders to the AdManager callback, when one is set.
 */
package app.network

internal suspend fun notifyUnAckPurchaseList(dataList: List<com.example.ad_lib.sdk.bean.UnAckOrderBean>) {
    ad.loader.AdManager.callback?.onUnAckPurchaseListFetched(dataList.toMutableList())
}
