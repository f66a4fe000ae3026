/*
 * Sends a purchase-token acknowledgement to the server. It checks the configured app id and the
 * token, builds an AckRequest, serializes it with Gson, encrypts the JSON and posts it
 * asynchronously through the shared OkHttp client. Each early failure is reported through
 * ApiClient.deliverResult with -1, a distinct BillingCode and the token. The HTTP outcome is
 * handled later by RequestCallback, which receives both the request and the token.
 */
package app.network

import ad.loader.AdManager
import analytics.GsonHelper
import analytics.Logger
import app.billing.CryptoUtil
import strings.StringDecoder
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.AckRequest
import com.example.ad_lib.sdk.bean.BillingCode
import com.google.gson.JsonSyntaxException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 发送 ACK 确认请求
 *
 * ACK 请求携带购买令牌，通知服务器确认已收到购买信息。
 *
 * @param token 购买令牌
 */
suspend fun ackSender(token: String) {
    // 1. 验证必要的配置参数
    val appId = AdManager.loadSdkConfig()?.requestConfig?.app_id
    // isNullOrBlank covers a null anywhere in the loadSdkConfig()?.requestConfig?.app_id chain as
    // well as a blank id, and smart-casts appId to non-null below.
    if (appId.isNullOrBlank()) {
        ApiClient.deliverResult(-1, BillingCode.getMessageByCode(BillingCode.CODE_PROPS_ACK_ERROR1), BillingCode.CODE_PROPS_ACK_ERROR1, token)
        return
    }

    // 验证 token 参数
    if (token.isBlank()) {
        ApiClient.deliverResult(-1, BillingCode.getMessageByCode(BillingCode.CODE_PROPS_ACK_ERROR2), BillingCode.CODE_PROPS_ACK_ERROR2, token)
        return
    }

    // 2. 构建请求参数
    val currentTime = (System.currentTimeMillis() / 1000).toInt()
    
    // ts holds Unix time in whole seconds cut to Int, e.g. 12,999 ms becomes 12.
    val request = AckRequest(
        app_id = appId,
        purchase_token = token,
        ts = currentTime,
        ver = RequestUtils.getAppVersion(AdManager.application),
        sdk_ver = WCommercialSDK.getSDKVersionName(AdManager.application),
        tz = RequestUtils.getTimeZoneId()
    )

    try {
        val jsonString = GsonHelper.toJson(request)
        val interfaceName = StringDecoder.decode("", "")
        Logger.debug(Logger.logTag, interfaceName + jsonString)
        
        // A blank serialization result is reported with the same ERROR5 code as an unexpected
        // exception.
        if (jsonString.isNullOrBlank()) {
            ApiClient.deliverResult(-1, BillingCode.getMessageByCode(BillingCode.CODE_PROPS_ACK_ERROR5), BillingCode.CODE_PROPS_ACK_ERROR5, token)
            return
        }

        // 3. 加密请求体
        val encryptedBody = CryptoUtil.encrypt(jsonString)
        // The encrypted string, not the plain JSON, is sent, labelled with
        // ApiClient.JSON_MEDIA_TYPE.
        val body = encryptedBody.toRequestBody(ApiClient.JSON_MEDIA_TYPE)

        // 4. 构建请求
        val url = StringDecoder.decode("", "")
        // This request shadows the AckRequest above; from here on the name means the OkHttp
        // Request.
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        // 5. 发送请求
        val callbackObj = RequestCallback(request, token)
        // enqueue returns at once, so this function finishes before the server answers.
        ApiClient.HTTP_CLIENT.newCall(request).enqueue(callbackObj)

    } catch (e: JsonSyntaxException) {
        // This catch must come before the general Exception one, or JSON errors would be reported
        // as ERROR5 instead of ERROR4.
        ApiClient.deliverResult(-1, BillingCode.getMessageByCode(BillingCode.CODE_PROPS_ACK_ERROR4), BillingCode.CODE_PROPS_ACK_ERROR4, token)
    } catch (e: Exception) {
        ApiClient.deliverResult(-1, BillingCode.getMessageByCode(BillingCode.CODE_PROPS_ACK_ERROR5), BillingCode.CODE_PROPS_ACK_ERROR5, token)
    }
}
