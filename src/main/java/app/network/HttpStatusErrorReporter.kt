/*
 * Reports an HTTP status failure: the message for code 130004 serves as a format string filled
 * with the status code.
 */
package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import okhttp3.Response
import java.util.Locale

/**
 * 报告 HTTP 状态错误
 *
 * @param response HTTP 响应对象
 * @param callback 回调函数
 */
suspend fun reportHttpStatusError(
    response: Response,
    callback: (Boolean, Int, String, Boolean) -> Unit
) {
    val errorCode = 130004
    // Locale.ENGLISH keeps the status digits ASCII whatever the device locale.
    val errorMessage = String.format(
        Locale.ENGLISH,
        BillingCode.getMessageByCode(errorCode),
        response.code
    )

    ApiClient.logAndDeliverError(
        response.code,
        callback,
        errorCode,
        errorMessage
    )
}
