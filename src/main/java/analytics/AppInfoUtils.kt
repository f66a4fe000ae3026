/*
 * Reads details about the running app from the package manager and its application info, copies
 * text to the clipboard with a toast, and reports the APK size in megabytes. Lookups by the app's
 * own package name catch NameNotFoundException and return null or 0, while the size lookup catches
 * any exception and returns -1.0.
 */
package analytics

import ad.loader.ArgumentChecks
import ad.loader.TextBuilder
import strings.StringDecoder as StringTable
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import java.io.File

object AppInfoUtils {

    fun getAppName(context: Context): String? {
        val pm = context.packageManager
        return try {
            val appInfo = pm.getApplicationInfo(
                context.packageName,
                0
            )
            pm.getApplicationLabel(appInfo).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun getVersionCode(context: Context): Long {
        return try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(
                context.packageName,
                0
            )
            // From API 28 the long version code is read, and older releases only have the int
            // versionCode, which is widened to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo.longVersionCode
            else
                packageInfo.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            0
        }
    }

    fun getMinSdkVersion(context: Context): Int {
        return context.applicationInfo.minSdkVersion
    }

    fun getTargetSdkVersion(context: Context): Int {
        return context.applicationInfo.targetSdkVersion
    }

    fun getMetaDataString(context: Context, key: String): String? {
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val metaData = appInfo.metaData
            // metaData is null when the manifest declares no meta-data, so a missing bundle and a
            // missing key both give null.
            metaData?.getString(key)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun copyToClipboard(context: Context, label: String?, text: String?) {
        ArgumentChecks.checkArgs(label, StringTable.decode("", ""), "", "", text)
        val clipboard =
            context.getSystemService(StringTable.decode("", "")) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        // The toast is shown only after setPrimaryClip returns without throwing, and its text is
        // built from the copied text.
        Toast.makeText(
            context,
            TextBuilder.buildString("", "", StringBuilder(), text),
            Toast.LENGTH_SHORT
        ).show()
    }

    fun getApkSizeMb(context: Context): Double {
        return try {
            val pm = context.packageManager
            val appInfo = pm.getApplicationInfo(context.packageName, 0)
            val apkPath = appInfo.sourceDir
            val apkFile = File(apkPath)
            val sizeBytes = apkFile.length()
            // Bytes are divided by 1024 twice, so 5,242,880 bytes gives 5.0, and the result is
            // formatted with a decoded pattern and then parsed back to Double.
            StringTable.decode("", "").format(sizeBytes / 1024.0 / 1024.0).toDouble()
        } catch (e: Exception) {
            e.printStackTrace()
            -1.0
        }
    }
}
