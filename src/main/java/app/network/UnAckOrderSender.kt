/*
 * Sends the device's unacknowledged-order query to the server as an encrypted JSON POST. The saved
 * device id is read only once AdManager reports initialization, and the app id comes from the SDK
 * request config; a blank value in either stops the call with a -1 notification through
 * ApiClient.notifyOnMain. The fields are serialized by GsonHelper, encrypted by CryptoUtil and
 * enqueued on ApiClient's shared HTTP client, and UnAckOrderCallback handles the reply
 * asynchronously. Serialization and other failures are reported as -1 too.
 */
package app.network

import ad.loader.AdManager
import analytics.DeviceIds
import analytics.GsonHelper
import analytics.Logger
import app.billing.CryptoUtil
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.UnAckOrderRequest
import com.google.gson.JsonSyntaxException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import strings.StringDecoder

/**
 * 发送未确认订单
 */

  class UnAckOrderSender {
    suspend operator fun invoke() {
        // 安全地获取运行时数据
        val appId: String?
        val androidId: String?

        if (!AdManager.appInitialized) {
            // Before initialization androidId is blank, so the check below always ends the call.
            androidId = ""
            Logger.debug(
                Logger.logTag,
                StringDecoder.decode("", "")
            )
        } else {
            androidId = DeviceIds.getSavedUuid()
        }

        appId = AdManager.loadSdkConfig()?.requestConfig?.app_id

        if (androidId.isNullOrBlank()) {
            ApiClient.notifyOnMain(
                -1,
                StringDecoder.decode("", "")
            )
            return
        }
        if (appId.isNullOrBlank()) {
            ApiClient.notifyOnMain(
                -1,
                StringDecoder.decode("", "")
            )
            return
        }
        // 封装数据
        val localT = (System.currentTimeMillis() / 1000).toInt()
        val androidAdId = RequestUtils.getAppVersion(AdManager.application)
        val sdkVersion = WCommercialSDK.getSDKVersionName(AdManager.application)
        val timeZone = RequestUtils.getTimeZoneId()

        val requestBody = UnAckOrderRequest(appId, androidId, localT, androidAdId, sdkVersion, timeZone)
        try {
            val jsonBody = GsonHelper.toJson(requestBody)

            // 加密数据
            Logger.debug(
                Logger.logTag,
                StringDecoder.decode("", "") + jsonBody
            )
            // Only a non-blank serialization is encrypted and sent; otherwise the failure is
            // reported as -1.
            if (!jsonBody.isNullOrBlank()) {
                val encryptedJson = CryptoUtil.encrypt(jsonBody)
                Logger.debug(Logger.logTag,
                    StringDecoder.decode(
                 "", ""
            )+ encryptedJson)
                // 发起请求
                val requestBody = encryptedJson.toRequestBody(ApiClient.JSON_MEDIA_TYPE)

                val httpRequest = Request.Builder()
                    .url(StringDecoder.decode("", ""))
                    .post(requestBody)
                    .build()

                // enqueue returns at once; UnAckOrderCallback handles the response later on
                // OkHttp's dispatcher thread.
                ApiClient.HTTP_CLIENT.newCall(httpRequest).enqueue(UnAckOrderCallback(httpRequest))

            } else {
                ApiClient.notifyOnMain(
                    -1,
                    StringDecoder.decode("", "")
                )
            }
        } catch (e: JsonSyntaxException) {
            // JsonSyntaxException is caught before the general Exception so it gets its own
            // notification.
            ApiClient.notifyOnMain(
                -1,
                StringDecoder.decode("", "")
            )
        } catch (e: Exception) {
            ApiClient.notifyOnMain(
                -1,
                StringDecoder.decode("", "") + e.message
            )
        }
    }
}
