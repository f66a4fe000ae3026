/*
 * Suspend-invokable wrapper that passes the response's HTTP status and a message built from it to
 * ApiClient.notifyOnMain.
 */
package app.network

import strings.StringDecoder
import okhttp3.Response

internal class ResponseCodeLambda(private val response: Response) {

    suspend operator fun invoke() {
        val code = response.code
        val msg = StringDecoder.decode("", "") + response.code
        ApiClient.notifyOnMain(code, msg)
    }
}
