/*
 * Reports a billing failure to the result callback with the fixed SDK code 130009 and its mapped
 * message, plus the HTTP status.
 */
package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import okhttp3.Response

internal suspend fun reportBillingError(
    response: Response,
    callback: (isSuccess: Boolean, errorCode: Int, message: String, isConfigured: Boolean) -> Unit
) {
    val statusCode = response.code
    val code = 130009
    val message = BillingCode.getMessageByCode(code)
    ApiClient.logAndDeliverError(statusCode, callback, code, message)
}
