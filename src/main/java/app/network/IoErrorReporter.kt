package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import java.io.IOException
import java.util.Locale

/**
 * 报告 IO 错误
 *
 * 当 HTTP 请求发生 IO 异常时，将错误信息传递给回调函数。
 *
 * @param callback 错误回调函数
 * @param e IO 异常对象
 */
suspend fun reportIoError(
    callback: (Boolean, Int, String, Boolean) -> Unit,
    e: IOException
) {
    // 1. 获取错误消息
    val errorCode = 130002
    val errorMessage = String.format(
        Locale.ENGLISH,
        BillingCode.getMessageByCode(errorCode),
        e.message
    )

    // 2. 传递给回调
    ApiClient.logAndDeliverError(
        -1,
        callback,
        errorCode,
        errorMessage
    )
}
