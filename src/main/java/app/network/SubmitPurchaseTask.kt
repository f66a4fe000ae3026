/*
 * Sends a purchase to the server for verification. It first rejects a missing app key. It then
 * builds an XXXRequest from the purchase fields, the saved or fallback ids, the current time and
 * the app, SDK and time-zone details. That request is serialized to JSON, logged, encrypted and
 * POSTed asynchronously. The HTTP outcome is delivered by PurchaseRequestCallback. Any failure
 * before sending is reported through ApiClient.logAndDeliverError with status -1 and an SDK code:
 * 130001 for no key, 130003 for a JSON syntax error, and 130005 for a blank serialization or any
 * other exception.
 */
package app.network

import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.XXXRequest
import com.google.gson.JsonSyntaxException
import analytics.DeviceIds
import analytics.GsonHelper
import analytics.Logger
import app.billing.CryptoUtil
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ad.loader.AdManager
import strings.StringDecoder

internal suspend fun submitPurchaseTask(
    appKey: String?,
    callback: (isSuccess: Boolean, errorCode: Int, message: String, isConfigured: Boolean) -> Unit,
    purchaseData: String?,
    purchaseSignature: String?,
    billingType: Int,
    extraData: String?,
    paymentDeviceId: String?,
    purchasePrice: Double,
    orderCurrency: String?,
    dataToken: String?
) {
    // A null or empty key ends the call here, and no request is built or sent.
    if (appKey == null || appKey.isEmpty()) {
        ApiClient.logAndDeliverError(
            -1,
            callback,
            130001,
            BillingCode.getMessageByCode(130001)
        )
        return
    }

    // A missing saved UUID or payment device id falls back to a decoded default, so both fields
    // always get a value.
    val userId = DeviceIds.getSavedUuid() ?: StringDecoder.decode("", "")
    val deviceId = paymentDeviceId ?: StringDecoder.decode("", "")
    val application = AdManager.getApplication()
    val requestUrl = StringDecoder.decode("", "")
    // Whole seconds since the epoch, narrowed to Int. For example, 1,700,000,000,123 ms becomes
    // 1,700,000,000.
    val clientTime = (System.currentTimeMillis() / 1000).toInt()
    // Nullable strings are turned into empty strings with orEmpty, so every string field of the
    // request is non-null.
    val fullDeviceInfo = XXXRequest(
        app_id = appKey,
        purchase_data = purchaseData.orEmpty(),
        signature = purchaseSignature.orEmpty(),
        gaid = userId,
        w_type = billingType,
        w_product_name = extraData.orEmpty(),
        w_d_revenue = deviceId,
        w_revenue = purchasePrice,
        w_currency = orderCurrency.orEmpty(),
        w_order_id = dataToken.orEmpty(),
        ts = clientTime,
        ver = RequestUtils.getAppVersion(application),
        sdk_ver = WCommercialSDK.getSDKVersionName(application),
        tz = RequestUtils.getTimeZoneId()
    )

    // JsonSyntaxException is caught before the general handler so that it reports 130003. Any
    // other exception in this block, for example from encryption or from building the request,
    // reports 130005.
    try {
        val requestJson = GsonHelper.toJson(fullDeviceInfo)
        val logMessage = "${StringDecoder.decode("", "")}$requestJson"
        Logger.debug(
            tag = Logger.logTag,
            message = logMessage
        )
        // A null or blank JSON string is reported as 130005 instead of posting an empty body.
        if (requestJson.isNullOrBlank()) {
            ApiClient.logAndDeliverError(
                -1,
                callback,
                130005,
                BillingCode.getMessageByCode(130005)
            )
            return
        }
        // The body holds the encrypted JSON text and is labelled with ApiClient's JSON media type.
        val encryptedData = CryptoUtil.encrypt(requestJson)
        val requestBody = encryptedData.toRequestBody(ApiClient.JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(requestUrl)
            .post(requestBody)
            .build()
        // The callback keeps the request so that it can re-enqueue it once if the network call
        // fails.
        val httpCallback = PurchaseRequestCallback(
            request = request,
            callback = callback
        )
        // enqueue returns at once, and the result arrives later on an OkHttp thread through
        // httpCallback.
        ApiClient.HTTP_CLIENT.newCall(request).enqueue(httpCallback)
    } catch (jsonError: JsonSyntaxException) {
        ApiClient.logAndDeliverError(
            -1,
            callback,
            130003,
            BillingCode.getMessageByCode(130003)
        )
    } catch (generalError: Exception) {
        ApiClient.logAndDeliverError(
            -1,
            callback,
            130005,
            BillingCode.getMessageByCode(130005)
        )
    }
}
