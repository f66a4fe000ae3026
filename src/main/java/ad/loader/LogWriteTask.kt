/*
 * Logs a debug line, then runs ackSender with the message on the IO dispatcher while the caller
 * suspends.
 */
package ad.loader

import app.network.ackSender
import analytics.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import strings.StringDecoder

suspend fun writeLog(message: String) {
    Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
    withContext(Dispatchers.IO) {
        ackSender(message)
    }
}
