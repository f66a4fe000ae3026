/*
 * Only logTag and connection reach StringDecoder.decode; pipe, packet and encoder do not affect
 * the returned string.
 */
package app.util

import strings.StringDecoder
import kotlinx.serialization.encoding.Encoder

object ConnectionListener {
    @JvmStatic
    fun lookupString(pipe: String, packet: String, encoder: Encoder, logTag: String, connection: String): String = StringDecoder.decode(logTag, connection)

}
