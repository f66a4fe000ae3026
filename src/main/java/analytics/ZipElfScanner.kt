/*
 * Scans the app's own APK for native library entries and checks whether each one is a 64-bit ELF
 * file with a loadable segment aligned to a multiple of 0x4000. scanNativeLibs walks the zip
 * entries and reads each matching entry fully into a ByteBuffer. It then uses the extension
 * helpers below to check the magic bytes, the machine field and the unsigned fields. Each library
 * ends in exactly one outcome: its name goes into items when it passes, into extras plus index
 * when no segment qualifies, or into index or lookup with an error text when parsing stops early.
 */
package analytics

import strings.StringDecoder
import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

object ZipElfScanner {
    @JvmField
    val TAG = StringDecoder.decode("", "")

    /**
     * Returns a ScanResult filled while scanning. The zip file and every entry stream are closed
     * through use, even when an entry fails.
     */
    @JvmStatic
    fun scanNativeLibs(context: Context): ScanResult {
        var apk: String
        var result = ScanResult()
        result.apply {
            apk = context.applicationInfo.sourceDir
            Log.d(TAG, StringDecoder.decode("", "") + apk)
        }
        ZipFile(apk).use zip@{ zipFile ->
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                entry ?: continue
                // Only entries whose names match both the decoded prefix and the decoded suffix
                // are inspected, and all others are skipped.
                if (!entry.name.startsWith(StringDecoder.decode("", ""))) continue
                if (!entry.name.endsWith(StringDecoder.decode("", ""))) continue

                Log.d(
                    TAG,
                    StringDecoder.decode("", "") + entry.name + StringDecoder.decode("", "") +
                        entry.size + StringDecoder.decode("", ""),
                )
                // The fs label lets each check end work on this entry alone. The return leaves
                // only the use block, so the stream still closes and the while loop moves on to
                // the next entry.
                zipFile.getInputStream(entry).use fs@{ stream ->
                    try {
                        // The whole entry is loaded into memory, so program headers anywhere in
                        // the file can be read from the same buffer by absolute offset.
                        val buf = stream.readBytes()
                        if (buf.size < 64) // too short to be ELF header
                        {
                            val error = StringDecoder.decode("", "")
                            result.index.put(entry.name, error)
                            Log.w(TAG, entry.name + StringDecoder.decode("", "") + error)
                            return@fs
                        }
                        val header = ByteBuffer.wrap(buf)
                        // Byte 5 sets the byte order, with 1 for little-endian and 2 for
                        // big-endian. Any other value is recorded in lookup and the entry is
                        // abandoned.
                        val ei_data = header[5].toInt().and(0xFF)
                        val byteOrder =
                            when (ei_data) {
                                1 -> ByteOrder.LITTLE_ENDIAN
                                2 -> ByteOrder.BIG_ENDIAN
                                else -> {
                                    val error = StringDecoder.decode("", "") + ei_data.toString(16)
                                    result.lookup.put(entry.name, error)
                                    Log.w(TAG, entry.name + StringDecoder.decode("", "") + error)
                                    return@fs
                                }
                            }
                        // The order must be set before any getShort or getInt call, including
                        // those in getMachine and readUnsignedInt, or the multi-byte fields would
                        // be misread.
                        header.order(byteOrder)
                        Log.d(TAG, StringDecoder.decode("", "") + byteOrder)
                        if (!header.isElfHeader()) {
                            val error = StringDecoder.decode("", "")
                            result.lookup.put(entry.name, error)
                            Log.w(TAG, entry.name + StringDecoder.decode("", "") + error)
                            return@fs
                        }
                        Log.d(TAG, StringDecoder.decode("", ""))
                        val e_machine = header.getMachine()
                        // Only machine value 183 goes on, and any other value is stored in lookup
                        // together with its value in hex.
                        if (e_machine != 183) {
                            val error = StringDecoder.decode("", "") + e_machine.toString(16) + ")"
                            result.lookup.put(entry.name, error)
                            Log.w(TAG, entry.name + StringDecoder.decode("", "") + error)
                            return@fs
                        }
                        Log.d(TAG, StringDecoder.decode("", ""))
                        val littleEndian = header.order() == ByteOrder.LITTLE_ENDIAN
                        // The 8-byte program header offset is put together from two unsigned
                        // 32-bit halves, with the low half first in little-endian files. For
                        // example, ints of 64 at offset 32 and 0 at offset 36 give e_phoff 64.
                        val e_phoff: Long =
                            if (littleEndian) {
                                header.getInt(32).toUInt().toLong() or
                                    header.getInt(36).toUInt().toLong().shl(0x20)
                            } else {
                                header.getInt(36).toUInt().toLong() or
                                    header.getInt(32).toUInt().toLong().shl(0x20)
                            }
                        // Both counts are masked to unsigned 16-bit values, so raw shorts such as
                        // -1 read as 65535 and not as negative numbers.
                        val e_phentsize: Int = header.getShort(54).toInt().and(0xFFFF)
                        val e_phnum: Int = header.getShort(56).toInt().and(0xFFFF)
                        Log.d(TAG, StringDecoder.decode("", ""))
                        Log.d(TAG, StringDecoder.decode("", "") + e_phoff)
                        Log.d(TAG, StringDecoder.decode("", "") + e_phentsize)
                        Log.d(TAG, StringDecoder.decode("", "") + e_phnum)
                        // Without a table offset, an entry size and an entry count, there are no
                        // program headers to walk, so this counts as a failure in index.
                        if (e_phoff == 0L || e_phentsize == 0 || e_phnum == 0) {
                            val error = StringDecoder.decode("", "")
                            result.index.put(entry.name, error)
                            Log.e(TAG, entry.name + StringDecoder.decode("", "") + error)
                            return@fs
                        }
                        val alignments = mutableListOf<Long>()
                        // Each return@repeat below skips only the current program header, while
                        // return@fs ends the scan of the whole library. For example, e_phoff 64,
                        // e_phentsize 56 and index 2 give entryOffset 176.
                        repeat(e_phnum) { index ->
                            val entryOffset = e_phoff + index * e_phentsize
                            if (entryOffset > Int.MAX_VALUE) {
                                val error = StringDecoder.decode("", "") + entryOffset
                                result.lookup.put(entry.name, error)
                                Log.w(TAG, entry.name + StringDecoder.decode("", "") + error)
                                return@repeat
                            }
                            val i = entryOffset.toInt()
                            val p_align_offset = i + 48
                            // Ensure there's enough capacity for the entries we are going to read
                            if (i + 56 > header.capacity()) {
                                Log.w(
                                    TAG,
                                    entry.name + StringDecoder.decode("", "") + index +
                                        StringDecoder.decode("", ""),
                                )
                                return@repeat
                            }
                            // Only headers whose first 32-bit field is 1 are checked, and only
                            // their alignments are collected for the failure message.
                            if (header.readUnsignedInt(i) == 1L) {
                                val p_align =
                                    if (littleEndian) {
                                        header.getInt(p_align_offset).toUInt().toLong() or
                                            header.getInt(i + 52).toUInt().toLong().shl(0x20)
                                    } else {
                                        header.getInt(i + 52).toUInt().toLong() or
                                            header.getInt(p_align_offset).toUInt().toLong().shl(0x20)
                                    }
                                alignments.add(p_align)
                                Log.d(
                                    TAG,
                                    StringDecoder.decode("", "") + index + StringDecoder.decode("", "") + p_align +
                                        StringDecoder.decode("", "") + p_align.toString(16) + ")",
                                )
                                // The first qualifying segment decides the result. 0x10000 (65536)
                                // passes because it is at least 0x4000 and divides evenly by it,
                                // while 0x1000 (4096) is recorded and the loop goes on.
                                if (p_align >= 0x4000 && p_align % 0x4000 == 0L) {
                                    Log.d(
                                        TAG,
                                        StringDecoder.decode("", "") + index + StringDecoder.decode("", "") + p_align +
                                            StringDecoder.decode("", ""),
                                    )
                                    result.items.add(entry.name)
                                    Log.d(
                                        TAG,
                                        StringDecoder.decode("", "") + entry.name +
                                            StringDecoder.decode("", ""),
                                    )
                                    return@fs
                                } else Log.v(TAG, StringDecoder.decode("", "") + p_align + StringDecoder.decode("", ""))
                            }
                        }
                        // Reached only when no type-1 segment passed, including when none were
                        // found, in which case the joined alignment list is empty.
                        result.extras.add(entry.name)
                        val error = StringDecoder.decode("", "") + alignments.joinToString()
                        result.index.put(entry.name, error)
                        Log.e(
                            TAG,
                            StringDecoder.decode("", "") + entry.name + StringDecoder.decode("", "") + error,
                        )
                    } catch (ex: Exception) {
                        // Any exception while reading or parsing, such as an index past the
                        // buffer's end, is caught for this entry only. It is stored in index,
                        // using its message or the decoded fallback, and the scan continues.
                        val error = ex.message ?: StringDecoder.decode("", "")
                        result.index.put(entry.name, error)
                        Log.e(TAG, entry.name + StringDecoder.decode("", "") + error, ex)
                    }
                }
            }
        }
        Log.d(
            TAG,
            StringDecoder.decode("", "") + result.size() + StringDecoder.decode("", "") + result.items.size +
                StringDecoder.decode("", "") + result.extras.size,
        )
        // Libraries that failed the alignment check are logged one per line after the summary.
        if (result.extras.any()) {
            Log.e(TAG, StringDecoder.decode("", ""))
            for (item in result.extras) Log.e(TAG, StringDecoder.decode("", "") + item)
        }
        return result
    }

    /**
     * Checks the four ELF magic bytes 0x7F 'E' 'L' 'F' and a class byte of 2, which is the 64-bit
     * class in the ELF standard. Single-byte reads do not depend on the buffer's byte order.
     */
    @JvmStatic
    fun ByteBuffer.isElfHeader(): Boolean =
        this[0].toInt().and(0xFF) ==
            0x7F && this[1].toInt().and(0xFF) ==
            0x45 && this[2].toInt().and(0xFF) ==
            0x4C && this[3].toInt().and(0xFF) ==
            0x46 && this[4].toInt().and(0xFF) == 2

    /**
     * Reads the 16-bit machine field at offset 18 in the buffer's current order, masked to the
     * range 0 to 65535.
     */
    @JvmStatic
    fun ByteBuffer.getMachine(): Int {
        val e_machine = getShort(18).toInt().and(0xFFFF)
        return e_machine
    }

    /**
     * Widens a 32-bit read to Long and masks it, so an int of -1 becomes 4294967295 and not a
     * negative value.
     */
    @JvmStatic
    fun ByteBuffer.readUnsignedInt(index: Int) = getInt(index).toLong().and(0xFFFFFFFFL)
}
