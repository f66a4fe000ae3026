package analytics

import strings.StringDecoder
import java.util.ArrayList
import java.util.LinkedHashMap

class EventBuffer {

    val items = ArrayList<Any?>()

    val extras = ArrayList<Any?>()

    val index = LinkedHashMap<Any?, Any?>()

    val lookup = LinkedHashMap<Any?, Any?>()

    fun size(): Int {
        return items.size + extras.size
    }

    override fun toString() =
        StringDecoder.decode("", "") + items +
                StringDecoder.decode("", "") + extras +
                StringDecoder.decode("", "") + index +
                StringDecoder.decode("", "") + lookup + ")"

    override fun hashCode(): Int {
        var result = items.hashCode() * 31
        result = (extras.hashCode() + result) * 31
        result = (index.hashCode() + result) * 31
        return lookup.hashCode() + result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventBuffer) return false
        if (items != other.items) return false
        if (extras != other.extras) return false
        if (index != other.index) return false
        if (lookup != other.lookup) return false
        return true
    }
}
