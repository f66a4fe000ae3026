/*
 * Fills the platform-error message template with the IOException's message, using the English
 * locale, and logs the result under the given trace id.
 */
package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import java.io.IOException
import java.util.Locale

internal suspend fun reportIoError(traceId: String, exception: IOException) {
    val messageFormat = BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR3)
    val formattedMessage = String.format(Locale.ENGLISH, messageFormat, exception.message)
    ApiClient.logMessage(traceId, BillingCode.CODE_PLATFORM_ERROR3, formattedMessage)
}
