/*
 * Reads strings from an MMKV instance kept in a mutable field that starts null, so lookups return
 * stored data only after another part of the program assigns it.
 */
package analytics

import strings.StringDecoder
import ad.loader.TextBuilder
import com.tencent.mmkv.MMKV

object KvStore {

    /**
     * Runs once, when the object is first accessed, and discards every decoded result.
     */
    init {
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
    }

    /**
     * While this is null, every getString call returns the empty default.
     */
    var mmkv: MMKV? = null

    /**
     * Returns the stored string for key, or the empty string when no instance is set or MMKV
     * yields null, so the result is never null.
     */
    fun getString(key: String?): String {
        val defaultValue = ""
        // The built text is discarded, and the lookup below does not use it.
        TextBuilder.build("", "", key, "", "")
        return mmkv?.decodeString(key, defaultValue) ?: defaultValue
    }
}
