/*
 * Handles a failed billing response by logging it. For any error type other than BILLING_ERROR it
 * also reports the failure. If PurchaseTracker holds a last SKU, its arguments are checked and,
 * when ThinkingTracker is initialized, an event with the SKU, error type, response code and debug
 * message is tracked. A toast then shows the debug message, or the error type if that is empty,
 * except for CODE_CONSUME_ERROR9. The AdManager callback is notified and the loading dialog is
 * dismissed.
 */
package app.billing

import strings.StringDecoder
import ad.loader.AdManager
import ad.loader.ArgumentChecks
import analytics.Logger
import analytics.ThinkingTracker
import android.text.TextUtils
import android.widget.Toast
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.models.BillingResponse
import org.json.JSONException
import org.json.JSONObject

/**
 * 支付失败异常
 */
object BillingFailureHandler {

    /** 支付失败  */
    fun handlePurchaseFailure(manager: BillingManager, result: BillingResponse) {
        Logger.debug(StringDecoder.decode("", ""), StringDecoder.decode("", "") + result.errorType + StringDecoder.decode("", "") + result.responseCode + StringDecoder.decode("", "") + result.debugMessage)
        // BILLING_ERROR responses are only logged, with no event, toast, callback or dialog
        // dismissal.
        if (ErrorType.BILLING_ERROR != result.errorType) {
            PurchaseTracker.lastSku?.run {
                val errorType = result.errorType.toString()
                val responseCode = result.responseCode
                val debugMessage = result.debugMessage
                //打点
                ArgumentChecks.checkArgs(this, StringDecoder.decode("", ""), "", "", errorType)
                if (ThinkingTracker.initialized) {
                    val paramsObj = JSONObject().apply {
                        // A JSONException is caught inside the builder, so the event is still
                        // tracked with the fields put before the failure.
                        try {
                            put(StringDecoder.decode("", ""), this@run)
                            put(StringDecoder.decode("", ""), errorType)
                            put(StringDecoder.decode("", ""), responseCode)
                            put(StringDecoder.decode("", ""), debugMessage)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    ThinkingTracker.getSdk()?.track(StringDecoder.decode("", ""), paramsObj)
                }
            }
            if (result.responseCode != BillingCode.CODE_CONSUME_ERROR9) {
                if (TextUtils.isEmpty(result.debugMessage)) {
                    result.errorType.toString().run {
                        if (this.isNotBlank()) Toast.makeText(AdManager.application, this, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    result.debugMessage.run {
                        if (this.isNotBlank()) Toast.makeText(AdManager.application, this, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // A missing SKU is sent as an empty string; the callback and the dismissal run even
            // when no SKU was recorded.
            AdManager.callback?.onPurchaseFail(PurchaseTracker.lastSku ?: "", result.responseCode, result.errorType.toString(), result.debugMessage)
            AdManager.postDismissLoadingDialog()
        }
    }
}
