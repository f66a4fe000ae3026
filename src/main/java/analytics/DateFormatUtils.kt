/*
 * Formats the current local time, or a count of epoch seconds, as text using two decoded patterns
 * that are built once when the object is first used.
 */
package analytics

import strings.StringDecoder as StringTable
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object DateFormatUtils {
    private val dateFormatter = DateTimeFormatter.ofPattern(StringTable.decode("", ""))
    private val timestampFormatter = DateTimeFormatter.ofPattern(StringTable.decode("", ""))

    @JvmStatic
    fun getCurrentDate(): String {
        return LocalDateTime.now().format(dateFormatter)
    }

    fun getCurrentTimestamp(): String {
        return LocalDateTime.now().format(timestampFormatter)
    }

    fun formatEpochSeconds(seconds: Long): String {
        // The instant is placed in the device's default zone, so the same seconds can give
        // different text on devices in different zones.
        return LocalDateTime
            .ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault())
            .format(timestampFormatter)
    }
}
