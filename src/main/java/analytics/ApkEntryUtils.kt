/*
 * Scans the installed APK, opened as a zip archive, for an entry inside the named directory whose
 * name also ends with a decoded suffix.
 */
package analytics

import strings.StringDecoder as StringTable
import android.content.Context
import java.util.zip.ZipFile

/**
 * Checks whether the installed APK has a matching entry under the given directory.
 */
object ApkEntryUtils {

    fun hasEntryInDir(context: Context, dirName: String): Boolean {
        return try {
            val apkPath = context.getApplicationInfo().sourceDir
            ZipFile(apkPath).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // The slash after dirName stops a dirName of "lib" from matching entries under
                    // "library/".
                    if (entry.name.startsWith(StringTable.decode("", "") + dirName + '/') &&
                        entry.name.endsWith(StringTable.decode("", ""))
                    ) {
                        return@use true
                    }
                }
                false
            }
        } catch (e: Exception) {
            // Any failure while opening or reading the archive is printed and reported as no
            // match.
            e.printStackTrace()
            false
        }
    }
}
