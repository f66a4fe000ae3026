/*
 * Wraps Android Log so messages are written only in debug mode or when the request log switch
 * equals 1.
 */
package analytics

import strings.StringDecoder
import ad.loader.AdManager
import app.network.RequestUtils
import android.util.Log

object Logger {

    val logTag = StringDecoder.decode("", "")

    init {
        StringDecoder.decode("", "")
    }

    fun error(tag: String, message: String?) {
        if (AdManager.debugMode || RequestUtils.logSwitch == 1)
            // A null message returns before anything is logged.
            Log.e(tag, message ?: return, null)
    }

    // Logs only in debug mode or when the request flag equals 1
    fun debug(tag: String, message: String?) {
        if (AdManager.debugMode || RequestUtils.logSwitch == 1)
            Log.d(tag, message ?: return, null)
    }
}
