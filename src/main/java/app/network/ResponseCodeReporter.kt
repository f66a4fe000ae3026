/*
 * Sends the response's HTTP status and the fixed message for code 130006 to
 * ApiClient.logAndDeliverError; nothing is formatted into the message.
 */
package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import okhttp3.Response

/**
 * 报告响应码错误
 *
 * 将响应码及错误信息传递给回调函数。
 *
 * @param response HTTP 响应对象
 * @param callback 错误回调函数
 */
suspend fun reportResponseCode(
    response: Response,
    callback: (Boolean, Int, String, Boolean) -> Unit
) {
    val errorCode = 130006
    val errorMessage = BillingCode.getMessageByCode(errorCode)

    ApiClient.logAndDeliverError(
        response.code,
        callback,
        errorCode,
        errorMessage
    )
}
