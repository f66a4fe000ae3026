/*
 * Logs each request's method and URL at debug level, then passes it down the chain, logs the
 * response code and message, and returns the response unchanged.
 */
package app.init

import analytics.Logger
import okhttp3.Interceptor
import okhttp3.Response
import strings.StringDecoder

class LoggingInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        Logger.debug(
            Logger.logTag, "${StringDecoder.decode("","")}${request.method} ${request.url}"
        )

        // If proceed throws, the exception propagates and the response line is never logged.
        val response = chain.proceed(request)

        Logger.debug(
            Logger.logTag, "${StringDecoder.decode("","")}${response.code} ${response.message}"
        )

        return response
    }
}
