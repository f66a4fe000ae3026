/*
 * Tests SDK start-up, the online config, attribution, analytics, device info and shutdown under
 * Robolectric. init and registerSDKCallBack throw early here, so several tests assert that throw,
 * then set the AdManager, RequestUtils and ThinkingTracker fields those calls would set, and drive
 * the next step directly (a ConfigCallback answer, an attribution, a level event). reset clears
 * every singleton field before each test, so the tests can run in any order. Recorder collects
 * game callbacks into lists, and records reads the analytics client's private "records" list by
 * reflection to see exactly what was tracked.
 */
package com.example.ad_lib.start

import com.example.ad_lib.SilentCallBack
import ad.loader.AdManager
import ad.loader.AdjustTimer
import ad.loader.BmsConfigCallback
import analytics.DeviceIds
import analytics.PrefsManager
import analytics.ThinkingTracker
import analytics.VibrationHelper
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import app.consent.DialogHelper
import app.init.NetworkStateCallback
import app.init.NetworkStateMonitor
import app.network.ConfigCallback
import app.network.RequestUtils
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import com.adjust.sdk.AdjustAttribution
import com.example.ad_lib.R
import com.example.ad_lib.room.EventDatabase
import androidx.room.Room
import com.example.ad_lib.sdk.StatisticsUtils
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.AjConfig
import com.example.ad_lib.sdk.bean.GpConfig
import com.example.ad_lib.sdk.bean.RequestConfig
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.bean.ThinkingConfig
import java.util.Date
import kotlin.jvm.internal.Ref
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {

    /**
     * A getter, so every use returns the application Robolectric made for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test-class instance per test, so the Recorder lists start empty in each
     * test.
     */
    private val cb = Recorder()

    @Before
    fun reset() {
        // The SDK keeps its state in singletons that outlive a test: start each one clean.
        AdManager.application = app
        AdManager.callback = null
        AdManager.adjustAttribution = null
        AdManager.pendingAdjustCallback = false
        AdManager.appInitialized = false
        AdManager.adjustStarted = false
        AdManager.currentActivityRef = java.lang.ref.SoftReference(null)
        // Dropped so the next getInstance does not reuse preferences state from an earlier test.
        PrefsManager.instance = null
        DeviceIds.savedUuid = null
        RequestUtils.onlineConfig = null
        RequestUtils.configFailed = false
        RequestUtils.configCallback = null
        // failedAttempts is a Double; the back-off test compares it with attempt + 1.0 using a
        // zero delta.
        RequestUtils.failedAttempts = 0.0
        ThinkingTracker.initialized = false
        ThinkingTracker.sdkInstance = null
        // Cleared so j19's log counts see only the lines its own calls wrote.
        ShadowLog.clear()
    }

    // ---- J1 -----------------------------------------------------------------------------------
    @Test
    fun j1_init_stopsAtMainProcessCheck_thenThinkingDataStartsFromConfig() {
        WCommercialSDK.setOpenLog(true)
        // setOpenLog(true) must switch AdManager.debugMode on.
        assertTrue(AdManager.debugMode)
        // Real run stops here: isMainProcess casts getSystemService("") (hidden name) = null; MMKV could not load anyway.
        assertThrows(NullPointerException::class.java) { WCommercialSDK.init(app) }
        // The application is stored before the step that throws, so it is set even though init
        // fails.
        assertEquals(app, AdManager.application)
        // Behind it: the config step (asset name hidden, licence refused) would give this SDKConfig.
        val cfg = sdkConfig()
        AdManager.sdkConfig = cfg
        // Starts ThinkingData from the config's ThinkingConfig; the Adjust start that follows it
        // is what sets adjustStarted.
        ThinkingTracker.initSdk(app, cfg.thConfig)
        val td = ThinkingTracker.getSdk()
        assertNotNull(td)
        assertTrue(AdManager.adjustStarted) // Adjust started after ThinkingData (empty token: Adjust refuses quietly)
        // A probe event shows which common properties ThinkingTracker attaches; the last record
        // must carry the SDK version name.
        td!!.track("probe", JSONObject())
        assertEquals(WCommercialSDK.getSDKVersionName(app), records(td).last().getJSONObject("properties").getString(""))
        // The Adjust start leaves a timer whose timeout reports onAdjustCallBack; it is cancelled
        // so it cannot fire into later tests.
        AdManager.adTimer?.cancel()
    }

    // ---- J2 -----------------------------------------------------------------------------------
    @Test
    fun j2_register_thenOnlineConfigDelivered_andLaunchIntentHandled() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Real run stops at isMainProcess (hidden service name); it would leave this state:
        assertThrows(NullPointerException::class.java) { WCommercialSDK.registerSDKCallBack(activity, cb) }
        AdManager.callback = cb
        AdManager.consentRequested = true // consent flow is J2's other half, tested elsewhere
        // A fresh BmsConfigCallback is needed for ConfigCallback to hand the config to the game.
        RequestUtils.configCallback = BmsConfigCallback(Ref.BooleanRef())
        DialogHelper.ipInfoRequested = true // the IP-info request after it has an empty (hidden) URL
        // A 200 answer: the nested object becomes the online config and goes to the game as
        // onBMSConfigCallBack(true, json).
        ConfigCallback().onResponse(call(), response(200, """{"":{"":1}}"""))
        assertEquals("""{"":1}""", WCommercialSDK.getOnlineConfig())
        assertEquals(listOf(true to """{"":1}"""), cb.bms)
        ConfigCallback().onResponse(call(), response(200, """{"":{"":1}}"""))
        assertEquals(1, cb.bms.size) // delivered once only

        // The extra from the launch intent is passed to onPushMessageClick unchanged.
        AdManager.handleLaunchIntent(Intent().putExtra("", "push-42"))
        assertEquals(listOf("push-42"), cb.pushes)
    }

    @Test
    fun configResponseBranches_andFailureBackoff() {
        AdManager.callback = cb
        RequestUtils.configCallback = BmsConfigCallback(Ref.BooleanRef())
        // A 500 answer sets configFailed and tells the game (false, null).
        ConfigCallback().onResponse(call(), response(500, "x"))
        assertTrue(RequestUtils.configFailed)
        assertEquals(listOf(false to null), cb.bms)

        RequestUtils.configCallback = BmsConfigCallback(Ref.BooleanRef())
        // A 200 answer that is not JSON leaves onlineConfig null and again reports (false, null)
        // to the game.
        ConfigCallback().onResponse(call(), response(200, "not json"))
        assertNull(RequestUtils.onlineConfig)
        assertEquals(false to null, cb.bms.last())

        // Failures retry with 2 s, 4 s back-off, then give up after the third.
        val looper = shadowOf(Looper.getMainLooper())
        // The wait list pairs attempt 0, 1, 2 with the expected delay: 2000 ms, 4000 ms, then
        // none.
        for ((attempt, wait) in listOf(2000L, 4000L, 0L).withIndex()) {
            // Earlier tasks are removed first, so nextScheduledTaskTime shows only the retry this
            // failure posted.
            analytics.ThreadUtils.mainHandler.removeCallbacksAndMessages(null)
            ConfigCallback().onFailure(call(), java.io.IOException("down"))
            // The counter goes 1.0, 2.0, 3.0 across the three failures.
            assertEquals(attempt + 1.0, RequestUtils.failedAttempts, 0.0)
            val next = looper.nextScheduledTaskTime.toMillis()
            // Retries are due at uptime + 2000, then uptime + 4000, doubling each time; after the
            // third failure nothing is queued, so the next task time reads 0.
            if (wait == 0L) assertEquals(0L, next) else assertEquals(SystemClock.uptimeMillis() + wait, next)
        }
        // Removes whatever the loop left queued, so no retry runs during the rest of this test.
        analytics.ThreadUtils.mainHandler.removeCallbacksAndMessages(null)

        // a check before the SDK config is loaded ends, and does not block the next ones
        AdManager.sdkConfig = null
        RequestUtils.checking = false; RequestUtils.lastCheckTime = 0
        // With no SDK config, sendConfigRequest throws IllegalArgumentException; the checking flag
        // must still be false afterwards.
        assertThrows(IllegalArgumentException::class.java) { RequestUtils.sendConfigRequest() }
        assertFalse(RequestUtils.checking)
    }

    // ---- J3 -----------------------------------------------------------------------------------
    @Test
    fun j3_attributionFromAdjust_thenTestPanelOverride() {
        AdManager.callback = cb
        val attr = AdjustAttribution().apply {
            network = "net"; campaign = "camp"; adgroup = "grp"; creative = "cre"
        }
        // One attribution gives one onAdjustCallBack(true) and stores the four fields that the
        // getters read back.
        AdManager.onAdjustAttribution(attr)
        assertEquals(listOf(true), cb.adjust)
        assertEquals(listOf("net", "camp", "grp", "cre"),
            listOf(WCommercialSDK.getNetwork(), WCommercialSDK.getCampaign(), WCommercialSDK.getAdgroup(), WCommercialSDK.getCreative()))
        PrefsManager.getInstance().put("", "panel") // the test panel's keys are hidden: all read the same one
        PrefsManager.getInstance().preferences.edit().commit()
        // Once a value is stored under the panel's key, it wins over the Adjust values for all
        // four getters.
        assertEquals(listOf("panel", "panel", "panel", "panel"),
            listOf(WCommercialSDK.getNetwork(), WCommercialSDK.getCampaign(), WCommercialSDK.getAdgroup(), WCommercialSDK.getCreative()))
        // Must return without throwing while Adjust has no ad id.
        AdManager.logUserProperty(null) // Adjust has no ad id yet
    }

    // ---- J16 ----------------------------------------------------------------------------------
    @Test
    fun j16_notificationPermission_setsThinkingUserAgreement() {
        val td = startThinking()
        // Any request code is handled here; a granted result stores 1 and records a user_set with
        // true.
        WCommercialSDK.onRequestPermissionsResult(999, arrayOf("p"), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(1, PrefsManager.getInstance().getPreferences()!!.getInt("", -1))
        // An empty grant array counts as refused: it stores 0 and records a user_set with false.
        WCommercialSDK.onRequestPermissionsResult(999, arrayOf("p"), intArrayOf())
        assertEquals(0, PrefsManager.getInstance().getPreferences()!!.getInt("", -1))
        // Exactly two user_set records are expected, one per call and in call order.
        val sets = records(td).filter { it.getString("#type") == "user_set" }.map { it.getJSONObject("properties").getBoolean("") }
        assertEquals(listOf(true, false), sets)
    }

    // ---- J18 ----------------------------------------------------------------------------------
    @Test
    fun j18_deviceAndAppInfo() {
        // The version name is the string resource, not a constant in code.
        assertEquals(app.getString(R.string.wonder_os_google_version), WCommercialSDK.getSDKVersionName(app))
        PrefsManager.getInstance().put("", "GB") // saved id and country share the hidden key
        assertEquals("", WCommercialSDK.getGaId()) // not started yet
        AdManager.appInitialized = true
        assertEquals("GB", WCommercialSDK.getGaId())
        assertEquals("GB", WCommercialSDK.getCountryCode())
        // Height to width of 600 to 400 is 1.5, which counts as short; 800 to 360 is about 2.22,
        // which does not, so the cut-off lies between them.
        RuntimeEnvironment.setQualifiers("w400dp-h600dp") // 2:3, a short screen
        assertTrue(WCommercialSDK.isShortDevice(Robolectric.buildActivity(Activity::class.java).setup().get()))
        RuntimeEnvironment.setQualifiers("w360dp-h800dp") // 9:20, a tall one
        assertFalse(WCommercialSDK.isShortDevice(Robolectric.buildActivity(Activity::class.java).setup().get()))
    }

    // ---- J19 ----------------------------------------------------------------------------------
    @Test
    fun j19_levelEvents_adjustTokenPerLevel() {
        // The assertions read ShadowLog, so logging is switched on for this test.
        AdManager.debugMode = true
        AdManager.adjustStarted = true
        // EventReporter's Room.databaseBuilder gets the hidden (empty) database name and throws; and every
        // SQL statement of EventDao is hidden too, so the Room queue and its batching can't run here.
        if (EventDatabase.instance == null) EventDatabase.instance =
            Room.inMemoryDatabaseBuilder(app, EventDatabase::class.java).build() // in place of the unnamed db
        WCommercialSDK.setLevelStart(7)
        // setLevelStart records the level as a Long.
        assertEquals(7L, AdManager.currentLevelId)
        // Only level 7 has a token, so only setLevelWin(7) can log "tok7".
        RequestUtils.paramsMap = linkedMapOf("7" to "tok7") // online-config tokens, key = hidden prefix + level
        WCommercialSDK.setLevelWin(7)
        WCommercialSDK.setLevelWin(8)
        WCommercialSDK.setLevelLose(9, 50)
        val logged = ShadowLog.getLogs().map { it.msg }
        // Exactly once: winning level 8 and losing level 9 must not log level 7's token again.
        assertEquals(1, logged.count { it.contains("tok7") })
        assertFalse(logged.any { it.contains("tok8") })
    }

    // ---- J21 ----------------------------------------------------------------------------------
    @Test
    fun j21_gameAnalytics_cachedUntilThinkingReady() {
        AdManager.sdkConfig = sdkConfig(thinking = null) // ThinkingData not configured yet: events are kept
        // With no ThinkingConfig, this event and the user property below are held back instead of
        // tracked.
        StatisticsUtils.trackEvent("e1", """{"a":1}""")
        StatisticsUtils.trackUserProperty("""{"u":2}""")
        val td = startThinking()
        val before = records(td).size // the stand-in client is kept across tests
        StatisticsUtils.trackEvent("e2", """{"b":3}""")
        val recs = records(td)
        // 3 = the two held-back records, replayed first, plus e2.
        assertEquals(before + 3, recs.size) // two cached ones replayed first, then e2
        assertEquals("e2", recs.last().getString("#event_name"))
        // A user-property call adds exactly one record, for 4 in all.
        StatisticsUtils.trackUserEvent(StatisticsUtils.USER_SET, """{"lvl":5}""")
        assertEquals(before + 4, records(td).size)
        StatisticsUtils.setSuperProperties("""{"sp":"x"}""")
        StatisticsUtils.trackEvent("e3")
        // A super property set once is attached to each event tracked after it.
        assertEquals("x", records(td).last().getJSONObject("properties").getString("sp"))
        val date = Date(0)
        // Date(0) and 0 ms must give the same text, so both methods use the same formatter and
        // time zone.
        assertEquals(StatisticsUtils.getTimeByDate(date), StatisticsUtils.getTimeByTimeMillis(0))
        // Checks the shape only (four-digit year through three-digit milliseconds), since the
        // digits depend on the host time zone.
        assertTrue(StatisticsUtils.getTimeByDate(date).matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3}""")))
    }

    // ---- J22 ----------------------------------------------------------------------------------
    @Test
    fun j22_onDestroy_releasesTimerNetworkMonitorAndVibrator() {
        AdManager.callback = cb
        // A running timer, so the test can show that onDestroy cancels it.
        AdManager.adTimer = AdjustTimer().also { it.start() }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // NetworkStateMonitor.register stops at getSystemService("") (hidden); register as it would:
        NetworkStateMonitor.connectivityManager = cm
        NetworkStateMonitor.networkCallback = NetworkStateCallback().also {
            cm.registerNetworkCallback(NetworkRequest.Builder().build(), it)
        }
        NetworkStateMonitor.registered = true
        val vib = app.getSystemService(Vibrator::class.java)
        VibrationHelper.vibrator = vib
        // A 10 s vibration is still running when onDestroy is called, unless onDestroy stops it.
        vib.vibrate(10_000)

        WCommercialSDK.onDestroy()

        // Advances the main looper 20 s, so any task the timer left queued would run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20))
        assertTrue(cb.adjust.isEmpty()) // timer cancelled: no timeout callback
        assertFalse(NetworkStateMonitor.registered)
        // The callback must also be gone from the ConnectivityManager itself, not just marked
        // unregistered in NetworkStateMonitor.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertNull(VibrationHelper.vibrator)
        assertFalse(shadowOf(vib).isVibrating)
    }

    // ---- helpers ------------------------------------------------------------------------------
    private fun sdkConfig(thinking: ThinkingConfig? = ThinkingConfig("td-app", "https://td.invalid")) = SDKConfig(
        20000, "", null, null, null, null, RequestConfig("app", "id"), AjConfig(""), thinking,
        GpConfig(false, null, null, null, null), null
    )

    /**
     * Sets the config, starts ThinkingData and cancels the Adjust timer its start leaves; the !!
     * fails the test if no client was made.
     */
    private fun startThinking(): ThinkingAnalyticsSDK {
        AdManager.sdkConfig = sdkConfig()
        ThinkingTracker.initSdk(app, AdManager.sdkConfig!!.thConfig)
        AdManager.adTimer?.cancel()
        return ThinkingTracker.getSdk()!!
    }

    /**
     * Reads the client's private "records" list by reflection, so it depends on that field's name
     * and element type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun records(td: ThinkingAnalyticsSDK): List<JSONObject> =
        ThinkingAnalyticsSDK::class.java.getDeclaredField("records").apply { isAccessible = true }.get(td) as List<JSONObject>

    /**
     * Builds a Call only to pass as a callback argument; it is never executed.
     */
    private fun call() = RequestUtils.httpClient.newCall(Request.Builder().url("http://127.0.0.1/").build())

    /**
     * The body has no media type; ConfigCallback gets only the status code and the text.
     */
    private fun response(code: Int, body: String) = Response.Builder()
        .request(Request.Builder().url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1)
        .code(code).message("m").body(body.toResponseBody()).build()

    /**
     * Keeps only the three callbacks these tests check, each as a list in arrival order.
     */
    class Recorder : SilentCallBack() {
        val bms = mutableListOf<Pair<Boolean, String?>>()
        val pushes = mutableListOf<String>()
        val adjust = mutableListOf<Boolean>()
        override fun onBMSConfigCallBack(isSuccess: Boolean, configJsonStr: String?) { bms += isSuccess to configJsonStr }
        override fun onPushMessageClick(pushId: String) { pushes += pushId }
        override fun onAdjustCallBack(isSuccess: Boolean) { adjust += isSuccess }
    }
}
