package app.network

internal suspend fun notifyUnAckPurchaseList(dataList: List<app.billing.GoogleBillingPaymentsUtil.DisposableGoogle>) {
    LogFormatter.AdManager.callback?.onUnAckPurchaseListFetched(dataList)
}
