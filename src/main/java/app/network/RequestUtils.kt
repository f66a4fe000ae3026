/*
 * Holds process-wide remote-config state (switches, rules, parsed maps and throttle flags)
 * alongside the helpers that fetch and parse it. `sendConfigRequest` is throttled by `checking`
 * and `lastCheckTime`. It builds a GET URL with `buildUrl` from the app version and the configured
 * app name, then enqueues `ConfigCallback` on the shared `httpClient`. `parseParams` and
 * `parsePairs` turn delimited strings into the map types that `paramsMap` and `configMap` hold.
 */
package app.network

import strings.StringDecoder
import ad.loader.AdManager
import ad.loader.BmsConfigCallback
import analytics.Logger
import android.app.Application
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

internal object RequestUtils {

    var consentSwitch: Int = 0
    var tdLogSwitch: Int = 0
    var timeoutSeconds: Int = 30
    var configFailed: Boolean = false
    var configCallback: BmsConfigCallback? = null
    var interstitialRules: Array<Int> = arrayOf(1, 0, 0, 0)
    var failedAttempts: Double = 0.0
    var logSwitch: Int = 1
    var configMap: Map<String, Double>? = null
    var onlineConfig: String? = null
    var paramsMap: LinkedHashMap<String, String>? = null
    var lastCheckTime: Long = 0
    var autoTrackTypes: Array<Int> = arrayOf(2, 32)
    var checking: Boolean = false
    val cache = HashMap<String, String>()
    var percentageControl = listOf(0, 2, 100)

    /**
     * Built once when the object initialises, using `timeoutSeconds` as it is then (30). Later
     * changes to `timeoutSeconds` do not reach this client.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
        .writeTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
        .callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Splits the input into entries with one regex and each entry at the first match of a second
     * regex. An entry with no separator makes `kv[1]` throw. Duplicate keys keep the last value.
     * The map capacity is at least 16.
     */
    fun parseParams(input: String): LinkedHashMap<String, String> {
        val parts = input.split(Regex(StringDecoder.decode("", ""))).filter { it.isNotEmpty() }.associate {
            val kv = it.split(Regex(StringDecoder.decode("", "")), 2)
            kv[0] to kv[1]
        }
        return LinkedHashMap<String, String>(parts.size.coerceAtLeast(16)).apply { putAll(parts) }
    }

    /**
     * Splits on literal strings, not regexes. Entries without a separator or with a non-numeric
     * value are dropped, and the last duplicate key wins.
     */
    fun parsePairs(input: String): Map<String, Double> {
        val pairs = input.split(StringDecoder.decode("", "")).filter { it.isNotEmpty() }.flatMap {
            val parts = it.split(StringDecoder.decode("", ""), limit = 2)
            if (parts.size != 2) emptyList() else {
                val key = parts[0]
                val value = parts[1].toDoubleOrNull() ?: return@flatMap emptyList()
                listOf(key to value)
            }
        }.toMap()
        return pairs
    }

    fun sendConfigRequest() {
        // Skipped while a check is running or less than 30 minutes after the last one.
        if (checking || System.currentTimeMillis() - lastCheckTime < 1800000) return
        // Returns without setting `checking`, so a missing config does not block later calls.
        val config = AdManager.loadSdkConfig()?.requestConfig ?: return
        // Until something sets this back to false, every later call returns at the first check.
        checking = true
        val url = StringDecoder.decode("", "")
        val params = hashMapOf<String, String>().apply {
            // Each key-value pair is appended in HashMap iteration order, which need not match
            // insertion order.
            put(StringDecoder.decode("", ""), getAppVersion(AdManager.getApplication()))
            put(StringDecoder.decode("", ""), config.app_name.trim())
        }
        Logger.debug(
            Logger.logTag,
            StringDecoder.decode("", "") + getAppVersion(AdManager.getApplication()) +
                StringDecoder.decode("", "") + config.app_name.trim()
        )
        val requestUrl = buildUrl(url, params)
        val request = Request.Builder()
            .url(requestUrl)
            .get()
            .build()
        // `ConfigCallback` handles the response.
        httpClient.newCall(request).enqueue(ConfigCallback())
    }

    fun getAppVersion(application: Application): String {
        val packageManager = application.packageManager
        return try {
            val packageInfo = packageManager.getPackageInfo(application.packageName, 0)
            // Falls back to an empty string when the version name is null or the package lookup
            // throws.
            packageInfo.versionName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun buildUrl(baseUrl: String, params: HashMap<String, String>): String {
        val sb = StringBuilder().apply {
            append("$baseUrl?")
            if (params.isNotEmpty()) {
                for (key in params.keys) {
                    append(key).append(StringDecoder.decode("", "")).append(params[key])
                        .append(StringDecoder.decode("", ""))
                }
            }
            // Drops the last character: the trailing separator, or the '?' when there are no params.
            deleteCharAt(this.length - 1)
        }
        return sb.toString()
    }

    fun getTimeZoneId(): String {
        val timeZone = TimeZone.getDefault()
        val id = timeZone.id
        // IDs shorter than two characters are replaced by a fixed fallback ID.
        return if (id.length < 2) StringDecoder.decode("", "") else id
    }
}
