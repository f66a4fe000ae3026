/*
 * Robolectric tests of the SDK's ad show and hide paths, remove-ads flags, interstitial frequency
 * rules and AdCache's empty-cache wait. The tests share singletons, so setUp resets AdManager,
 * AdRegistry, AdCache and preference state by hand before each test. AdEvents records which
 * callbacks fire, in order, and FakeAd gives AdCache a slot whose readiness the test controls.
 * Time moves only through idle(), which advances the main looper's clock but not the wall clock.
 */
package com.example.ad_lib.ads

import com.example.ad_lib.SilentCallBack
import ad.loader.AdCache
import ad.loader.AdManager
import ad.loader.AdRegistry
import ads.levelplay.LevelPlayBannerAd
import ads.levelplay.LevelPlayInterstitial
import ads.levelplay.NativeAdController
import ads.levelplay.RewardedAdController
import ads.session.AdCountdown
import ads.session.AdEventReporter
import ads.session.AdSlot
import ads.session.AdState
import analytics.PrefsManager
import android.app.Activity
import android.os.Looper
import android.view.View
import app.network.RequestUtils
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.SdkInitState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.lang.ref.SoftReference
import java.time.Duration

/** Records the ad callbacks the SDK delivers, in order. */
private class AdEvents : SilentCallBack() {
    /**
     * Tests compare whole lists, so an extra, missing or reordered callback fails them.
     */
    val events = mutableListOf<String>()
    override fun onRewardVideoFinish(actualAdType: Int) { events += "rewardFinish" }
    override fun onRewardVideoClose(actualAdType: Int) { events += "rewardClose" }
    override fun onRewardVideoShow(actualAdType: Int) { events += "rewardShow" }
    override fun onRewardVideoShowFail(msg: String?, actualAdType: Int) { events += "rewardShowFail" }
    override fun onInterstitialShow(actualAdType: Int) { events += "interShow" }
    override fun onInterstitialShowFail(msg: String?, actualAdType: Int) { events += "interShowFail" }
    override fun onInterstitialClose(actualAdType: Int) { events += "interClose" }
    override fun onBannerShow() { events += "bannerShow" }
    override fun onBannerShowFail(msg: String?) { events += "bannerShowFail" }
    override fun onBannerRemoved() { events += "bannerRemoved" }
    override fun onNativeShow() { events += "nativeShow" }
    override fun onNativeShowFail(msg: String?) { events += "nativeShowFail" }
    override fun onNativeRemoved() { events += "nativeRemoved" }
}

/** An ad whose readiness the test sets, for AdCache's wait. */
private class FakeAd : AdCountdown() {
    /**
     * AdCache reads ready through isReady(). The load methods do nothing, so only the test's own
     * listener calls report progress.
     */
    var ready = false
    override fun isReady() = ready
    override fun loadAd(adId: String, listener: AdEventReporter?) {}
    override fun show() {}
    override fun describe() = ""
    override fun load() {}
}

/**
 * J4-J9. The real start stops early under Robolectric: AdManager.isMainProcess casts a null getSystemService(""),
 * init() then fails in MMKV and loadAllAds() in loadSdkConfig (asset not found / FoolTools), so LevelPlay is never
 * initialised and no ad is ever cached. setUp builds the state init + registerSDKCallBack + loadAllAds would leave.
 * All AdErrorCode messages are hidden strings (""), so the callbacks are told apart by which one fires, not by text.
 */
@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    private lateinit var activity: Activity
    /**
     * JUnit makes a new test instance per test, so recorded events never carry over between tests.
     */
    private val cb = AdEvents()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdManager.application = app
        AdManager.appInitialized = true
        // Ads find their activity through this reference; j7 clears it to make a load fail.
        AdManager.currentActivityRef = SoftReference(activity)
        AdManager.spareActivityRef = SoftReference(null)
        AdManager.callback = cb
        AdManager.sdkReady = true // set by loadAllAds after LevelPlayNetwork.load
        AdManager.lastBannerTime = 0; AdManager.lastNativeTime = 0
        AdManager.lastInterstitialTime = 0; AdManager.lastRewardClickTime = 0
        // Dropping the instance and clearing the prefs file stops ban flags and show counts from
        // one test reaching the next.
        PrefsManager.instance = null
        app.getSharedPreferences(PrefsManager.prefsName, 0).edit().clear().commit()
        // The rule order is enabled, first show count, interval and daily limit, so [1, 0, 0, 0]
        // means on with no limits.
        RequestUtils.interstitialRules = arrayOf(1, 0, 0, 0)
        AdCache.pending.clear()
        AdRegistry.currentSlot = null
        AdRegistry.nativeAds.clear()
        AdRegistry.initState = SdkInitState.NONE
    }

    /**
     * idleFor runs due looper tasks while moving Robolectric's clock the given seconds; 0 runs
     * only what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** A banner slot as AdCache.loadConfigs would cache it after LevelPlay init (not reachable offline). */
    private fun bannerSlot(): Pair<AdSlot, LevelPlayBannerAd> {
        val slot = AdSlot(AdConfigBean("", "", "", "b1"))
        val banner = LevelPlayBannerAd()
        // Wiring the banner's listener to slot.callback lets the banner's load events reach its
        // slot.
        banner.listener = slot.callback
        slot.ad = banner
        // Placing the slot in pending makes it the one a banner show takes from the cache.
        AdCache.pending[""] = mutableListOf(slot)
        return slot to banner
    }

    @Test
    fun j4_bannerShowFailsWhenNotLoaded_thenHideRemovesIt() {
        val (slot, banner) = bannerSlot()
        // Creating the banner already placed its container in the activity's content view.
        assertSame(activity.findViewById<View>(android.R.id.content), banner.bannerContainer!!.parent)
        WCommercialSDK.showBannerAd()
        idle()
        // LevelPlay never delivered a banner: BannerAdController picks the cached slot, it is not ready -> AD_NOT_READY
        assertEquals(listOf("bannerShowFail"), cb.events)
        assertEquals(slot, AdRegistry.currentSlot)
        assertTrue(banner.displayRequested)
        // Made visible by hand so the hide can be seen to set it GONE.
        banner.bannerContainer!!.visibility = View.VISIBLE
        WCommercialSDK.hideBannerAd()
        idle()
        assertEquals(listOf("bannerShowFail", "bannerRemoved"), cb.events)
        assertFalse(banner.displayRequested)
        assertEquals(View.GONE, banner.bannerContainer!!.visibility)
    }

    @Test
    fun j5_nativeShowFailsAfterWait_thenHideRemovesIt() {
        // The middle argument, 8, is checked below as nativeLeftRightPadding.
        WCommercialSDK.showNative(0, 8, 4)
        idle(1)
        assertTrue(cb.events.isEmpty()) // AdCache waits up to 3 s for a slot to load
        // 1 + 3 = 4 s in all, past the 3 s wait, so the failure has fired.
        idle(3)
        assertEquals(listOf("nativeShowFail"), cb.events)
        assertEquals(8, AdRegistry.nativeLeftRightPadding)

        val slot = AdSlot(AdConfigBean("", "", "", "n1"))
        val native = NativeAdController().also { it.listener = slot.callback }
        slot.ad = native
        // With the slot registered and its notifier set, hideNative has one native ad to remove
        // and report.
        slot.loader = ad.loader.NativeAdNotifier()
        AdRegistry.nativeAds += slot
        native.adContainer!!.visibility = View.VISIBLE
        WCommercialSDK.hideNative()
        idle()
        assertEquals(listOf("nativeShowFail", "nativeRemoved"), cb.events)
        assertEquals(View.GONE, native.adContainer!!.visibility)
        assertTrue(AdRegistry.nativeAds.isEmpty())
    }

    @Test
    fun j6_interstitialShowFailsWhenNoneLoaded() {
        WCommercialSDK.showInterAd()
        WCommercialSDK.showInterAd() // a second tap within 800 ms is dropped
        // 4 s of looper time covers the 3 s wait before the interstitial failure fires.
        idle(4)
        assertEquals(listOf("interShowFail"), cb.events)
        AdManager.lastInterstitialTime -= 800 // the guard reads the wall clock, which idleFor doesn't move
        WCommercialSDK.showInterAd()
        idle(4)
        assertEquals(listOf("interShowFail", "interShowFail"), cb.events)
    }

    @Test
    fun j7_rewardShowFailsAndLoadingDialogCloses() {
        WCommercialSDK.showRewardAd()
        idle(1)
        // After 1 s the wait is still running, and the loading dialog is on screen.
        assertTrue(AdManager.loadingDialog!!.isShowing)
        idle(3)
        assertEquals(listOf("rewardShowFail"), cb.events)
        assertNull(AdManager.loadingDialog)

        // a load while no activity is current fails, and leaves the ad free to load again
        AdManager.currentActivityRef = SoftReference(null)
        for (ad in listOf(RewardedAdController(), LevelPlayInterstitial())) {
            // The listener is null because only the ad's state after the attempt is checked.
            ad.loadAd("r1", null)
            idle()
            // The class name is the assertion message, so a failure names the ad that stayed
            // LOADING.
            assertNotEquals(ad.javaClass.simpleName, AdState.LOADING, ad.state)
        }
    }

    @Test
    fun j8_removeAllAds_flagsKept_showsRefused_bannerTornDown() {
        val (slot, banner) = bannerSlot()
        // Sets the banner up as already on screen: current slot, adapter, display flag and visible
        // container.
        AdRegistry.currentSlot = slot
        slot.loader = ad.loader.BannerCallbackAdapter()
        banner.displayRequested = true
        banner.bannerContainer!!.visibility = View.VISIBLE

        // Removing ALL also tears down the showing banner, which fires bannerRemoved once.
        WCommercialSDK.setRemoveAd(AdBanType.ALL, true)
        idle()
        assertEquals(listOf("bannerRemoved"), cb.events)
        assertEquals(View.GONE, banner.bannerContainer!!.visibility)
        // Every type reads as removed while ALL is set.
        for (t in AdBanType.values()) assertTrue(t.name, WCommercialSDK.isRemoveAd(t))

        cb.events.clear()
        WCommercialSDK.showBannerAd(); WCommercialSDK.showNative(0, 0, 0)
        WCommercialSDK.showInterAd(); WCommercialSDK.showRewardAd()
        idle() // refused at once, no 3 s wait for a load
        // a removed reward ad grants the reward directly
        assertEquals(listOf("bannerShowFail", "nativeShowFail", "interShowFail", "rewardFinish"), cb.events)
    }

    @Test
    fun j9_mediationDebuggerReachesLevelPlayTestSuite() {
        WCommercialSDK.showISMediationDebugger()
        idle()
        // LevelPlay 9.0.0 only opens its test-suite activity after LevelPlay.init succeeded (never offline): it refuses
        val logs = ShadowLog.getLogs().map { it.msg.orEmpty() }
        assertTrue(logs.any { it.contains("launchTestSuite") })
        assertTrue(logs.any { it.contains("TestSuite cannot be launched, SDK not initialized") })
        // No started activity confirms the test suite never opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    // ---- fault tests ----

    /** With the cache empty, AdCache answers the caller once: at once (flag false), or when the slots report. */
    @Test
    fun emptyCacheWait_answersOnce() {
        val a = AdSlot(AdConfigBean("", "", "", "a1")).also { it.ad = FakeAd() }
        val b = AdSlot(AdConfigBean("", "", "", "a2")).also { it.ad = FakeAd() }
        // Both slots start not ready under key p.
        AdCache.pending["p"] = mutableListOf(a, b)
        PrefsManager.getInstance() // made at start-up; AdCache reads the instance directly
        val got = mutableListOf<AdSlot?>()
        // With false the answer comes without waiting on slots, and idle(4) runs past the 3 s wait
        // to show no second answer follows.
        AdCache.requestAds("p", { got += it; true }, false)
        idle(4)
        assertEquals(listOf<AdSlot?>(null), got)

        got.clear()
        // With true the request waits on the slots' listeners instead.
        AdCache.requestAds("p", { got += it; true }, true)
        (a.ad as FakeAd).ready = true
        a.listener!!(true); b.listener!!(true) // every slot reported: the ready one is handed over
        assertEquals(listOf<AdSlot?>(a), got)
        b.listener?.invoke(true) // a later report asks for nothing more
        // Running past 3 s shows the timeout doesn't answer again once the slots have.
        idle(4)
        assertEquals(listOf<AdSlot?>(a), got)
    }

    @Test
    fun adBanFlags_singleTypeVsAll() {
        WCommercialSDK.setRemoveAd(AdBanType.REWARD, true)
        assertTrue(WCommercialSDK.isRemoveAd(AdBanType.REWARD))
        // REWARD alone affects only REWARD, and ALL itself doesn't read as set.
        for (t in listOf(AdBanType.ALL, AdBanType.INSERT, AdBanType.NATIVE, AdBanType.BANNER))
            assertFalse(t.name, WCommercialSDK.isRemoveAd(t))
        WCommercialSDK.setRemoveAd(AdBanType.ALL, true)
        // Turning BANNER off while ALL stays on re-enables banners only, so NATIVE still reads as
        // removed.
        WCommercialSDK.setRemoveAd(AdBanType.BANNER, false)
        assertFalse(WCommercialSDK.isRemoveAd(AdBanType.BANNER))
        assertTrue(WCommercialSDK.isRemoveAd(AdBanType.NATIVE))
        // Turning ALL off clears every type, REWARD from the first step included.
        WCommercialSDK.setRemoveAd(AdBanType.ALL, false)
        for (t in AdBanType.values()) assertFalse(t.name, WCommercialSDK.isRemoveAd(t))
    }

    /** Rules [enabled, first show count, show interval, daily limit]: a refused show fails at once. */
    @Test
    fun interstitialLimits() {
        fun refusedRun(rules: Array<Int>, shows: Int): List<Boolean> {
            RequestUtils.interstitialRules = rules
            // Each run starts from empty preferences, so show counts begin at zero.
            PrefsManager.getInstance().getPreferences()!!.edit().clear().commit()
            return (1..shows).map {
                cb.events.clear()
                AdManager.showInterstitialAd() // the check behind showInterAd's UI-thread hop
                // An entry is true when that show was refused at once.
                cb.events == listOf("interShowFail")
            }
        }
        assertEquals(listOf(true, true), refusedRun(arrayOf(0, 0, 0, 0), 2))           // switched off
        // Rules [1, 2, 2, 0]: shows 1, 3 and 5 are refused, and 2, 4 and 6 go through.
        assertEquals(listOf(true, false, true, false, true, false), refusedRun(arrayOf(1, 2, 2, 0), 6)) // from 2nd, every 2nd
        assertEquals(listOf(false, false), refusedRun(arrayOf(1, 0, 0, 3), 2))          // under daily limit
        // Writing the count directly puts the day's total at the limit of 3 without running three
        // shows.
        PrefsManager.getInstance().put(PrefsManager.dailyInterShowCountKey, 3)
        RequestUtils.interstitialRules = arrayOf(1, 0, 0, 3)
        cb.events.clear(); AdManager.showInterstitialAd()
        assertEquals(listOf("interShowFail"), cb.events)                               // daily limit reached
        // With only two of the four rule entries present, the show is refused.
        assertEquals(listOf(true), refusedRun(arrayOf(1, 0), 1))                       // no config
    }
}
