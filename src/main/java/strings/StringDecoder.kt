/*
 * decode returns key followed by value, unchanged, and lookup just forwards to decode.
 */
package strings

/**
 * The decoder that the hidden strings go through. It decodes nothing: it hands back what it is given.
 */
object StringDecoder {

    @JvmStatic
    fun decode(key: String, value: String): String = key + value

    @JvmStatic
    fun lookup(key: String, value: String): String = decode(key, value)
}
