/*
 * Builds and sends a create-order request. It first checks for an app id in the SDK config and a
 * saved device UUID, then serializes a CreateOrderRequest, encrypts it and enqueues a POST that
 * CreateOrderCallback handles. Each failure before sending is logged under the tag with its own
 * platform error code.
 */
package app.network

import ad.loader.AdManager
import analytics.DeviceIds
import analytics.GsonHelper
import analytics.Logger
import app.billing.CryptoUtil
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.CreateOrderRequest
import com.google.gson.JsonSyntaxException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import strings.StringDecoder

/**
 * 提交订单
 */
suspend fun submitOrder(callback: (Boolean, String, Int, String) -> Any?, tag: String, productType: Int) {
    // This is set first, so it is already in place when a check below returns early.
    ApiClient.errorCallback = callback
    val cfg = AdManager.loadSdkConfig()?.requestConfig
    val appId = cfg?.app_id
    val serverClientId = DeviceIds.getSavedUuid()
    if (appId.isNullOrBlank()) {
        ApiClient.logMessage(tag, BillingCode.CODE_PLATFORM_ERROR1, BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR1))
        return
    }
    if (serverClientId.isNullOrBlank()) {
        ApiClient.logMessage(tag, BillingCode.CODE_PLATFORM_ERROR2, BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR2))
        return
    }
    // This is Unix time in whole seconds, so 1700000000123 ms becomes 1700000000.
    val ts = (System.currentTimeMillis() / 1000L).toInt()
    val req = CreateOrderRequest(
        appId,
        serverClientId,
        productType,
        tag,
        ts,
        RequestUtils.getAppVersion(AdManager.getApplication()),
        WCommercialSDK.getSDKVersionName(AdManager.getApplication()),
        RequestUtils.getTimeZoneId()
    )
    try {
        val json = GsonHelper.toJson(req)
        Logger.debug(Logger.logTag, StringDecoder.decode("", "") + json)
        // A blank serialization is reported with CODE_PLATFORM_ERROR5, the same code the generic
        // catch uses.
        if (json.isNullOrBlank()) {
            ApiClient.logMessage(tag, BillingCode.CODE_PLATFORM_ERROR5, BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR5))
            return
        }
        val encrypted = CryptoUtil.encrypt(json)
        val body = encrypted.toRequestBody(ApiClient.JSON_MEDIA_TYPE)
        val httpReq = Request.Builder().url(StringDecoder.decode("", "")).post(body).build()
        // The built request is handed to the callback so it can resend the identical call after a
        // network failure.
        ApiClient.HTTP_CLIENT.newCall(httpReq).enqueue(CreateOrderCallback(httpReq, tag))
    } catch (e: JsonSyntaxException) {
        ApiClient.logMessage(tag, BillingCode.CODE_PLATFORM_ERROR4, BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR4))
    } catch (e: Exception) {
        ApiClient.logMessage(tag, BillingCode.CODE_PLATFORM_ERROR5, BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR5))
    }
}
