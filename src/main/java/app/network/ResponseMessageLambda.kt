/*
 * Suspend-invokable wrapper that fills BillingCode's message template for CODE_PLATFORM_ERROR6
 * with the response's HTTP status. It logs the result through ApiClient.logMessage with the given
 * message and that code.
 */
package app.network

import strings.StringDecoder
import com.example.ad_lib.sdk.bean.BillingCode
import java.util.Locale
import okhttp3.Response

internal class ResponseMessageLambda(
    private val message: String,
    private val response: Response
) {

    suspend operator fun invoke() {
        val errorFormat = BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR6)
        // Locale.ENGLISH keeps the status digits ASCII whatever the device locale.
        val errorMessage = String.format(
            Locale.ENGLISH,
            errorFormat,
            response.code
        )
        ApiClient.logMessage(message, BillingCode.CODE_PLATFORM_ERROR6, errorMessage)
    }
}
