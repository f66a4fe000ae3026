/*
 * Tests the review, push, vibration, test-panel and background-worker features under Robolectric.
 * setUp sets the state init would leave (application, appInitialized, callback) and empties the
 * preferences; tearDown undoes the shared AdManager and VibrationHelper fields the tests change.
 * PrintingCallBack records each game callback as a string in got, so tests compare whole ordered
 * lists of calls. Tests call WCommercialSDK entry points and read the results from Robolectric
 * shadows of the activity, vibrator, pending intents and WorkManager.
 */
package com.example.ad_lib.ui

import ad.loader.AdManager
import analytics.PrefsManager
import analytics.VibrationHelper
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.widget.CheckBox
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.pager.FragmentListAdapter
import com.example.ad_lib.R
import com.example.ad_lib.firebase.MyFirebaseMessagingService
import com.example.ad_lib.firebase.MyWorker
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.AjConfig
import com.example.ad_lib.sdk.bean.GpConfig
import com.example.ad_lib.sdk.bean.RequestConfig
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.test.TestPanelActivity
import com.example.game.PrintingCallBack
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.SoftReference

/** J14 review, J15 push, J17 vibration, J20 test panel, J23 worker. */
@RunWith(RobolectricTestRunner::class)
class UiJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new instance per test, so got starts empty in each one.
     */
    private val cb = PrintingCallBack()
    /**
     * Drains only the main looper, with no wait for background threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before fun setUp() {
        // init stops at AdManager.isMainProcess (getSystemService("") is null): start with the state init leaves
        AdManager.application = app
        AdManager.appInitialized = true
        AdManager.callback = cb
        PrefsManager.instance = null // every prefs key is a hidden (empty) string: start each test with fresh prefs
        // Also clears values an earlier test wrote to the same preferences, which a new
        // PrefsManager instance would otherwise read back.
        PrefsManager.getInstance().getPreferences()?.edit()?.clear()?.commit()
    }

    /**
     * Resets the shared fields these tests set, so later test classes do not see this class's
     * callback, activity, vibrator or config.
     */
    @After fun tearDown() {
        AdManager.callback = null
        AdManager.appInitialized = false
        AdManager.currentActivityRef = SoftReference(null)
        VibrationHelper.vibrator = null
        AdManager.sdkConfig = null
    }

    @Test fun j14ReviewFallsBackToTheStoreOrReportsFailure() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        WCommercialSDK.requestReview(activity) // no Play Store here: the in-app flow fails, the store page is opened
        idle()
        // The store intent's data must end with the app's package name, and the game gets no
        // callback while an activity can take it.
        val store = shadowOf(activity).nextStartedActivity
        assertTrue(store.data.toString().endsWith(activity.packageName)); assertTrue(cb.got.isEmpty())
        shadowOf(app).checkActivities(true) // no activity takes the store intent: the game is told
        // The second request cannot open the store either, so exactly one onReviewTriggerFail is
        // reported.
        WCommercialSDK.requestReview(activity)
        idle()
        assertEquals(listOf("onReviewTriggerFail"), cb.got)
    }

    @Test fun j15PushTokenAndClickReachTheGame() {
        // requestFCMToken stops at FirebaseMessaging.getInstance() (no FirebaseApp in the host): start at its listener
        AdManager.onFcmTokenComplete(true, Tasks.forResult("tok-1"))
        AdManager.onFcmTokenComplete(true, Tasks.forException(IllegalStateException("no play services")))
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A refreshed token reaches the game the same way a successful request does.
        service.onNewToken("tok-2")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val push = Intent().putExtra("", "push-42") // the extra's name is a hidden (empty) string
        WCommercialSDK.initFirebaseMessage(activity, push)
        assertTrue(AdManager.messageIntent === push) // the notification built later opens this intent
        // each message's notification opens the game with its own push id; the notification manager's name is hidden
        for (id in listOf("push-1", "push-42")) {
            AdManager.messageIntent = Intent(push) // Android keeps a copy of the intent; Robolectric keeps the object
            val msg = RemoteMessage(Bundle().apply { putString("", id); putString("gcm.n.e", "1"); putString("gcm.n.title", "t") })
            // Each call throws, but only after building its notification's PendingIntent, which
            // the lookup below finds.
            assertThrows(NullPointerException::class.java) { service.onMessageReceived(msg) }
        }
        // FLAG_NO_CREATE only returns an existing PendingIntent, and intent matching ignores
        // extras, so this finds the one built in the loop; its saved intent must carry the last
        // id, push-42.
        val opened = PendingIntent.getActivity(app, 0, Intent(), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        assertEquals("push-42", shadowOf(opened).savedIntent.getStringExtra(""))
        WCommercialSDK.onNewIntent(push)
        // A blank push id reaches no callback: the expected list holds one onPushMessageClick
        // only.
        WCommercialSDK.onNewIntent(Intent().putExtra("", " "))
        assertEquals(listOf("onFCMTokenCallBack(true, tok-1, null)", "onFCMTokenCallBack(false, null, no play services)",
            "onFCMTokenCallBack(true, tok-2, null)", "onPushMessageClick(push-42)"), cb.got)
    }

    @Test fun j17VibrationDrivesTheDeviceVibrator() {
        // VibrationHelper stops at getSystemService("") (null): start with the vibrator that call would give
        VibrationHelper.vibrator = app.getSystemService(Vibrator::class.java)
        val shadow = shadowOf(VibrationHelper.vibrator)
        WCommercialSDK.vibrate(80)
        // vibrate(80) runs the vibrator for 80 ms.
        assertTrue(shadow.isVibrating); assertEquals(80L, shadow.milliseconds)
        WCommercialSDK.vibrate(120, 999)
        // The second argument leaves the recorded duration at 120 ms.
        assertEquals(120L, shadow.milliseconds)
        WCommercialSDK.vibratePattern(longArrayOf(0, 100, 50), intArrayOf(0, 255, 0), 7)
        assertEquals(listOf(0L, 100L, 50L), shadow.pattern.toList()); assertEquals(2, shadow.repeat) // clamped to last index
        WCommercialSDK.vibrateCancel()
        assertTrue(shadow.isCancelled)
    }

    @Test fun j17VibrationRefusesBadPatternsAndAnUnstartedSdk() {
        VibrationHelper.vibrator = app.getSystemService(Vibrator::class.java)
        val shadow = shadowOf(VibrationHelper.vibrator)
        // Rejected: three timings against one amplitude.
        WCommercialSDK.vibratePattern(longArrayOf(0, 100), intArrayOf(255), -1) // sizes differ
        WCommercialSDK.vibratePattern(longArrayOf(), intArrayOf(), -1)
        AdManager.appInitialized = false
        // With appInitialized false, even a valid call must not start the vibrator.
        WCommercialSDK.vibrate(50)
        assertFalse(shadow.isVibrating)
    }

    @Test fun j20TestPanelOpensWithItsThreePages() {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdManager.currentActivityRef = SoftReference(game)
        // the SDK config asset is never found (hidden name): start with the config it would give
        AdManager.sdkConfig = SDKConfig(20000, "is-key", null, listOf("inter-1"), null, null, RequestConfig("game", "app-7"),
            AjConfig("aj"), null, GpConfig(false, null, null, null, null), listOf("sign"))
        // showTestPanel starts TestPanelActivity from the activity in currentActivityRef.
        WCommercialSDK.showTestPanel()
        val intent = shadowOf(game).nextStartedActivity
        assertEquals(TestPanelActivity::class.java.name, intent.component?.className)
        val panel = Robolectric.buildActivity(TestPanelActivity::class.java, intent).setup().get()
        // The ViewPager2 is the first child of the panel's content view.
        val pager = panel.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager2
        val pages = (pager.adapter as FragmentListAdapter).fragments
        assertEquals(3, pages.size)
        pager.measure(1080, 1920); pager.layout(0, 0, 1080, 1920)
        // Visiting each page with a layout pass lets ViewPager2 create every fragment's view;
        // otherwise requireView below throws.
        for (i in pages.indices) { pager.setCurrentItem(i, false); idle(); pager.layout(0, 0, 1080, 1920); idle() }
        val one = pages[0].requireView(); val two = pages[1].requireView(); val three = pages[2].requireView()
        assertEquals(app.packageName, one.findViewById<TextView>(R.id.tv_package).text.toString())
        assertEquals("app-7", one.findViewById<TextView>(R.id.tv_platform_id).text.toString()) // its copy button stops at getSystemService("")
        two.findViewById<CheckBox>(R.id.cb_reward).performClick()
        assertTrue(WCommercialSDK.isRemoveAd(AdBanType.REWARD))
        // Checking "all" bans every ad type, which the INSERT check below relies on.
        two.findViewById<CheckBox>(R.id.cb_all).performClick()
        val changed = mutableSetOf<String?>()
        val spy = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> changed += key }
        PrefsManager.getInstance().getPreferences()!!.registerOnSharedPreferenceChangeListener(spy)
        // Unchecking reward must write only the key made from REWARD's adType, and it also
        // unchecks "all".
        two.findViewById<CheckBox>(R.id.cb_reward).performClick() // one type back: the other flags are left alone
        assertEquals(setOf<String?>("" + AdBanType.REWARD.adType), changed)
        assertTrue(WCommercialSDK.isRemoveAd(AdBanType.INSERT))
        assertFalse(two.findViewById<CheckBox>(R.id.cb_all).isChecked)
        VibrationHelper.vibrator = app.getSystemService(Vibrator::class.java)
        // The third page's cancel button must cancel the vibrator set just before it.
        three.findViewById<android.view.View>(R.id.bt_cancel_vibrate).performClick()
        assertTrue(shadowOf(VibrationHelper.vibrator).isCancelled)
    }

    @Test fun j23MyWorkerSucceedsUnderWorkManager() {
        // the host's manifest has no WorkManager initializer here; another test class may have set it up already
        runCatching { WorkManager.initialize(app, Configuration.Builder().build()) }
        val wm = WorkManager.getInstance(app)
        val request = OneTimeWorkRequest.Builder(MyWorker::class.java).build()
        wm.enqueue(request)
        // Polls up to 100 times, about 50 ms apart, so about 5 s at most, draining the main looper
        // each time before reading the state again.
        var state = wm.getWorkInfoById(request.id).get()?.state
        for (i in 0 until 100) {
            if (state?.isFinished == true) break
            idle(); Thread.sleep(50); state = wm.getWorkInfoById(request.id).get()?.state
        }
        // Fails with the last state seen if the worker never finished within the polls.
        assertEquals(WorkInfo.State.SUCCEEDED, state)
    }
}
