package app.network

import strings.StringDecoder
import com.example.ad_lib.sdk.bean.DataCheckResponse

/**
 * 通知数据检查结果
 *
 * 根据检查响应数据的 purchase_type 是否为 0 通知回调。
 *
 * @param callback 检查回调函数
 * @param response 检查响应对象
 */
suspend fun notifyDataCheckResult(
    callback: (Boolean, Int, String, Boolean) -> Unit,
    response: DataCheckResponse
) {
    // 数据存在且 purchase_type 为 0 时为 true
    val responseData = response.data
    val isNewUser = responseData != null && responseData.purchase_type == 0
    val successMessage = StringDecoder.decode("", "")

    callback(true, -1, successMessage, isNewUser)
}
