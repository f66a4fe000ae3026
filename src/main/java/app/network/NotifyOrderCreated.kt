/*
 * Tells ApiClient.errorCallback, if set, about a created order, passing true, the order id, 0 and
 * an empty message.
 */
package app.network

internal suspend fun notifyOrderCreated(orderId: String) {
    ApiClient.errorCallback?.invoke(true, orderId, 0, "")
}
