/*
 * Joins a decoded prefix with the server message from an unacknowledged-order response and posts
 * it together with the HTTP status.
 */
package app.network

import com.example.ad_lib.sdk.bean.UnAckOrderResponse
import okhttp3.Response
import strings.StringDecoder

internal suspend fun reportFailedResponse(
    response: Response,
    dataResponse: UnAckOrderResponse
) {
    val statusCode = response.code
    val prefix = StringDecoder.decode("", "")
    val message = "$prefix${dataResponse.message}"
    ApiClient.notifyOnMain(statusCode, message)
}
