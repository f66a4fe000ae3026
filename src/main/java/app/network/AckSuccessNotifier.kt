package app.network

import ad.loader.AdManager

/**
 * ACK 请求成功时通知回调
 *
 * 通过 SDK 配置的回调通知外部应用程序。
 */
suspend fun notifyAckSuccess() {
    val sdkCallback = AdManager.callback
    sdkCallback?.onAckPurchaseCallBack(true, null)
}
