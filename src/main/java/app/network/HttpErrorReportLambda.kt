/*
 * Reports an unexpected data-check code by formatting the message for billing code 130010 with it,
 * then delivering it with the HTTP status.
 */
package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.DataCheckResponse
import kotlin.jvm.functions.Function4
import okhttp3.Response
import java.util.Locale

internal suspend fun reportHttpError(resp: Response, callback: (Boolean, Int, String, Boolean) -> Unit, parsed: DataCheckResponse) = suspend {
    val message = java.lang.String.format(Locale.ENGLISH, BillingCode.getMessageByCode(130010), parsed.code)
    ApiClient.logAndDeliverError(resp.code, callback, 130010, message)
}()
