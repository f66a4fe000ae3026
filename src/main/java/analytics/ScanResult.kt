/*
 * Holds two string lists and two insertion-ordered string maps, with equality, hashing and text
 * over all four. size() counts only the list entries, not the map entries.
 */
package analytics

import strings.StringDecoder
import java.util.ArrayList
import java.util.LinkedHashMap

class ScanResult {

    val items = ArrayList<String>()

    val extras = ArrayList<String>()

    val index = LinkedHashMap<String, String>()

    val lookup = LinkedHashMap<String, String>()

    fun size(): Int {
        return items.size + extras.size
    }

    override fun toString() =
        StringDecoder.decode("", "") + items +
                StringDecoder.decode("", "") + extras +
                StringDecoder.decode("", "") + index +
                StringDecoder.decode("", "") + lookup + ")"

    override fun hashCode(): Int {
        // Unrolled, the hash is items × 31³ + extras × 31² + index × 31 + lookup. Equal contents
        // therefore give equal hashes, as equals requires.
        var result = items.hashCode() * 31
        result = (extras.hashCode() + result) * 31
        result = (index.hashCode() + result) * 31
        return lookup.hashCode() + result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ScanResult) return false
        // List and map equality compare contents, and LinkedHashMap equality ignores insertion
        // order.
        if (items != other.items) return false
        if (extras != other.extras) return false
        if (index != other.index) return false
        if (lookup != other.lookup) return false
        return true
    }
}
