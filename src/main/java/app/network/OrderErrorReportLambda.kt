package app.network

import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.CreateOrderResponse
import java.util.Locale

internal suspend fun reportOrderError(tag: String, parsed: CreateOrderResponse) {
    val message = String.format(Locale.ENGLISH, BillingCode.getMessageByCode(220007), parsed.code)
    ApiClient.logMessage(tag, 220007, message)
}
