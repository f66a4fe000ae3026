package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import okhttp3.Response

internal suspend fun reportResponseError(
    response: Response,
    callback: ((Int, String, Int, String) -> Unit)
) {
    ApiClient.logAndDeliverError(
        response.code,
        callback,
        130007,
        BillingCode.getMessageByCode(130007)
    )
}
