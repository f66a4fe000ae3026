package app.init

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import strings.StringDecoder

// Builds a coroutine block that hands the map and a decoded key to the IO dispatcher.
fun writeMap(runMapWriter: Map<String, String>): suspend CoroutineScope.() -> Any? = {
    val key = StringDecoder.decode("", "")
    withContext(Dispatchers.IO) { TimeSyncFormLambda(runMapWriter, key)() }
}
