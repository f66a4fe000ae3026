/*
 * Reports an unsuccessful purchase acknowledgement, with its token, to any registered ad callback.
 */
package app.network

import ad.loader.AdManager

class AckPurchaseNotifier(
    private val resultCode: Int,
    private val purchaseToken: String
) {
    operator fun invoke() {

        AdManager.callback?.onAckPurchaseCallBack(false, purchaseToken)
    }
}
