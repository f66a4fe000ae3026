/*
 * Logs a failed create-order response under its tag, with the CODE_PLATFORM_ERROR7 message
 * formatted using the server's code.
 */
package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.CreateOrderResponse
import java.util.Locale

internal suspend fun reportOrderError(tag: String, parsed: CreateOrderResponse) {
    val message = String.format(Locale.ENGLISH, BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR7), parsed.code)
    ApiClient.logMessage(tag, BillingCode.CODE_PLATFORM_ERROR7, message)
}
