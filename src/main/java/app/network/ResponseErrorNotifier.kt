/*
 * Logs the response's HTTP status and hands the callback fixed code 130007 with its BillingCode
 * message.
 */
package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import okhttp3.Response

internal suspend fun notifyResponseError(
    response: Response,
    callback: ((Boolean, Int, String, Boolean) -> Unit)
) {
    ApiClient.logAndDeliverError(
        response.code,
        callback,
        130007,
        BillingCode.getMessageByCode(130007)
    )
}
