/*
 * Builds request signatures. addSignedParams first adds a timestamp, the app version, a resource
 * version and the time zone id to the map. Both signing functions then drop one excluded key
 * case-insensitively and sort the rest by key. They join the pairs as key=value with a separator,
 * append a trailing string and hash the result with a MessageDigest. The hex digest is written
 * back into the same map that was passed in and returned.
 */
package app.init

import strings.StringDecoder
import ad.loader.AdManager
import com.example.ad_lib.R
import java.security.MessageDigest
import java.util.TimeZone

object SignUtils {

    init {
        StringDecoder.decode("", "")
        StringDecoder.decode("", "")
    }

    /**
     * Each byte is formatted with a decoded format string; digestHex joins these pieces with no
     * separator.
     */
    fun Byte.toHexByte(): CharSequence {
        return StringDecoder.decode("", "").format(this)
    }

    fun String.digestHex(): String {
        val md = MessageDigest.getInstance(StringDecoder.decode("", ""))
        val bytes = md.digest(this.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { it.toHexByte() }
    }

    // 将字符串转换为 Base64 编码的字符串
    fun base64Encode(input: String): String {
        val algorithm: java.util.Base64.Encoder = java.util.Base64.getEncoder()
        val bytes = algorithm.encodeToString(input.toByteArray())
        return bytes
    }

    fun addSignedParams(params: MutableMap<String, String>): MutableMap<String, String> {
        // 1. 动态加时间戳（标准 Java API）
        val sendTime = System.currentTimeMillis() / 1000  // 秒
        params[StringDecoder.decode("", "")] = sendTime.toString()
        // 应用版本名，获取失败时为空串
        val appVersionName = StringDecoder.decode("", "")
        var appVersion: String = ""
        val context = AdManager.application
        val packageManager = context.packageManager
        // If the lookup fails, the version stays an empty string, but its key is still written and
        // signed.
        try {
            appVersion =
                packageManager.getPackageInfo(context.packageName, 0).versionName
                    ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
        }
        params[appVersionName] = appVersion

        // 资源中的版本号
        val googleVersionKey = StringDecoder.decode("", "")
        var googleVersion = AdManager.application.getString(R.string.wonder_os_google_version)

        params[googleVersionKey] = googleVersion

        // 3. 动态加时区
        val timeZoneKey = StringDecoder.decode("", "")
        val displayName = TimeZone.getDefault().id
        // Zone ids shorter than two characters are replaced by a decoded default.
        val timeZone = if (displayName.length >= 2) displayName
        else StringDecoder.decode("", "")
        params[timeZoneKey] = timeZone
        // 按 Key 排序
        val sortedMap = params.entries.filter {
            !it.key.equals(StringDecoder.decode("", ""), ignoreCase = true)
        }.sortedWith(KeyComparator()).associate { it.key to it.value }

        // 拼串
        val sb = StringBuilder()
        for ((k, v) in sortedMap) {
            // The separator goes only between pairs, e.g. a=1 and b=2 give "a=1", separator,
            // "b=2", then the trailing string.
            if (sb.isNotEmpty()) sb.append(StringDecoder.decode("", ""))
            sb.append("$k=$v")
        }
        sb.append(StringDecoder.decode("", ""))
        val sign = sb.toString().digestHex()
        params[StringDecoder.decode("", "")] = sign
        return params
    }

    fun signParams(params: MutableMap<String, Any?>): MutableMap<String, Any?> {
        // Null values become empty strings, so a null entry is signed as "k=", and toSortedMap
        // orders keys naturally rather than with KeyComparator.
        val sortedMap = params.filter {
            !it.key.equals(StringDecoder.decode("", ""), ignoreCase = true)
        }.mapValues { it.value?.toString() ?: "" }
            .toSortedMap()
        // 拼串
        val sb = StringBuilder()
        for ((k, v) in sortedMap) {
            // A second key is skipped here by exact match, on top of the case-insensitive filter
            // above.
            if (StringDecoder.decode("", "") == k) continue
            if (sb.isNotEmpty()) sb.append(StringDecoder.decode("", ""))
            sb.append("$k=$v")
        }
        sb.append(StringDecoder.decode("", ""))
        val sign = sb.toString().digestHex()
        params[StringDecoder.decode("", "")] = sign
        return params
    }
}
