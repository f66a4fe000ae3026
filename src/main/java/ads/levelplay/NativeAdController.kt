/*
 * Wraps a LevelPlay native ad in an overlay container pinned to the current activity's content
 * root, and drives it through load, show and periodic refresh. loadAd builds and loads the SDK ad;
 * the loaded ad sits in nativeAd until show inflates a layout, binds its assets, sizes the
 * container from screen metrics, and moves the ad into displayedAd. A TimedTask countdown calls
 * onTimerFinished, which reloads when BannerAdController still wants a native ad shown. The
 * controller observes the process lifecycle so the countdown's coroutine is cancelled on pause and
 * can be relaunched on start.
 */
package ads.levelplay

import strings.StringDecoder

import ad.loader.AdManager
import ad.loader.BannerAdController
import ad.loader.TextBuilder

import ads.session.AdEventReporter
import ads.session.AdState
import ads.session.NativeAd

import app.network.RequestUtils

import analytics.Logger
import analytics.ScreenUtils
import analytics.TimedTask
import analytics.tickLoop
import analytics.ThreadUtils

import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.example.ad_lib.R
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.ironsource.mediationsdk.ads.nativead.LevelPlayMediaView
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.NativeAdLayout
import com.unity3d.ads.core.extensions.removeViewFromParent
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NativeAdController : NativeAd(), DefaultLifecycleObserver {

    /**
     * Created once in init and re-parented on every show, so a single container follows the ad
     * across activities; it stays null if no activity existed at construction, which makes show
     * report not ready.
     */
    var adContainer: FrameLayout? = null
    /**
     * Loaded but not yet shown; isReady depends only on this being non-null, and show clears it
     * once the ad is attached.
     */
    var nativeAd: LevelPlayNativeAd? = null
    var displayedAd: LevelPlayNativeAd? = null
    var impressionData: LevelPlayImpressionData? = null
    var auctionId: String? = null

    val impressionListener = NativeImpressionListener(this)

    var firstRequest = false
    var showRequested = false
    var refreshTimer: TimedTask? = null

    /**
     * The container starts hidden at the bottom centre of the content root, and the first loadAd
     * call is marked for deferral.
     */
    init {
        val activity = AdManager.currentActivityRef.get()
        activity?.let {
            adContainer = FrameLayout(it)
            val root = it.findViewById<FrameLayout>(android.R.id.content)
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.gravity =
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            adContainer?.layoutParams = lp
            adContainer?.visibility = View.GONE
            root?.addView(adContainer)
        }
        
        // Lifecycle observers must be added on the main thread, so registration is posted there
        // rather than done in whatever thread constructs the controller.
        CoroutineScope(Dispatchers.Main).launch {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this@NativeAdController)
        }
        
        firstRequest = true
    }

    /**
     * Converts the configured seconds to milliseconds, for example 30 seconds gives 30000; a zero
     * or negative value returns before any existing countdown is cancelled, so that one keeps
     * running.
     */
    fun startRefreshCountdown() {
        val durationMs = RequestUtils.timeoutSeconds * 1000L
        Logger.debug(Logger.logTag, buildString {
            append(StringDecoder.decode("", ""))
            append(durationMs)
        })
        if (durationMs <= 0L) return
        cancelRefreshCountdown()
        // onTimerFinished is handed to the task as its callback, and the task replaces any earlier
        // one.
        val task = TimedTask(durationMs) { onTimerFinished() }
        refreshTimer = task
        val job = task.job
        if (job != null && job.isActive) return
        // The tick loop runs on the Default dispatcher, off the main thread.
        task.job = CoroutineScope(Dispatchers.Default).launch { tickLoop(task) }
    }

    /**
     * Cancels the tick coroutine and drops the task, so onStart has nothing to resume afterwards.
     */
    private fun cancelRefreshCountdown() {
        refreshTimer?.let { task ->
            task.job?.cancel()
            task.job = null
        }
        refreshTimer = null
    }

    /**
     * Under ProcessLifecycleOwner this runs when the app returns to the foreground; it relaunches
     * the tick loop on the existing task only if onPause had cancelled it, and does nothing when
     * no countdown exists.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (finished) {
            refreshTimer?.let { task ->
                val job = task.job
                if (job == null || !job.isActive) {
                    task.job = CoroutineScope(Dispatchers.Default).launch { tickLoop(task) }
                }
            }
            Logger.debug(Logger.logTag, buildString {
                append(StringDecoder.decode("", ""))
                append(adId)
                append(StringDecoder.decode("", ""))
            })
        }
    }

    /**
     * Runs when the app goes to the background; the task is kept, so its timing state survives for
     * onStart to resume.
     */
    override fun onPause(owner: LifecycleOwner) {
        refreshTimer?.let { task ->
            val job = task.job
            if (job != null && job.isActive) {
                job.cancel()
                val elapsed = task.lastDurationMs
                val pausedAt = System.currentTimeMillis()
                task.lastDurationMs = System.currentTimeMillis() - pausedAt + elapsed
            }
        }
        Logger.debug(Logger.logTag, buildString {
            append(StringDecoder.decode("", ""))
            append(adId)
            append(StringDecoder.decode("", ""))
        })
    }

    /**
     * Reloads with the stored placement and listener; both the deferred first request and the
     * refresh path come through here.
     */
    override fun load() {
        if (adId != null) loadAd(adId!!, listener)
    }

    override fun loadAd(adId: String, listener: AdEventReporter?) {
        // Sets a 30 second timeout, which is 30 * 1000 = 30000 milliseconds.
        timeoutMillis = (30 * 1000).toLong()
        this.adId = adId
        this.listener = listener

        // The first request is deferred by 5 seconds
        if (firstRequest) {
            // Clearing the flag before posting means the delayed load() proceeds to a real request
            // instead of deferring again.
            firstRequest = false
            ThreadUtils.mainHandler.postDelayed({ load() }, 5000)
            return
        }

        // A duplicate request while one is in flight is dropped rather than queued.
        if (state == AdState.LOADING) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            return
        }

        // Any refresh countdown is stopped so a new load is not triggered while this one runs.
        cancelRefreshCountdown()
        startTimer()
        setState(AdState.LOADING)
        startedAt = System.currentTimeMillis()

        ThreadUtils.runOnUiThread {
            val activity = AdManager.currentActivityRef.get()

            if (activity != null) {
                // Removing before adding keeps exactly one registration of the shared listener
                // across repeated loads.
                LevelPlay.removeImpressionDataListener(impressionListener)
                LevelPlay.addImpressionDataListener(impressionListener)

                Logger.debug(Logger.logTag, TextBuilder.buildString("", "", StringBuilder(), adId))
                val ad =
                    LevelPlayNativeAd.Builder().withActivity(activity).withPlacementName(adId)
                        .withListener(NativeAdEventListener(listener, this)).build()
                ad.loadAd()
                listener?.reportLoadRequested()
            } else {
                // Without an activity the request is abandoned: the timeout timer is stopped, the
                // state returns to IDLE and the listener gets the fill-failed code with 0 as its
                // second argument.
                timer?.cancel()
                setState(AdState.IDLE)
                val error = AdErrorCode.fromCode(AdErrorCode.CODE_FILL_FAILED_ACTIVITY_NULL)
                this.listener?.onAdFailed(error.code, 0, error.message)
            }
        }
    }

    /**
     * Does nothing at all, not even an error callback, unless BannerAdController has requested a
     * native ad.
     */
    override fun show() {
        if (BannerAdController.nativeShowRequested) {
            val activity = AdManager.currentActivityRef.get()
            if (activity != null && isReady() && adContainer != null) {
                // A spare activity reference takes priority over the current one as the
                // container's new host.
                val oldActivity = AdManager.spareActivityRef.get()

                if (oldActivity != null) {
                    adContainer?.removeViewFromParent()
                    val root =
                        oldActivity.findViewById<FrameLayout>(android.R.id.content)
                    root.addView(adContainer)
                } else {
                    adContainer?.removeViewFromParent()
                    val root = activity.findViewById<FrameLayout>(android.R.id.content)
                    root?.addView(adContainer)
                }

                val view =
                    ContextCompat.getSystemService(activity, LayoutInflater::class.java)?.inflate(
                        R.layout.wsdk_layout_native, null
                    ) as NativeAdLayout
                val titleView = view.findViewById<TextView>(R.id.ad_title)
                val advertiserView = view.findViewById<TextView>(R.id.ad_advertiser)

                val bodyView = view.findViewById<TextView>(R.id.ad_body)
                val appIconView = view.findViewById<ImageView>(R.id.ad_app_icon)
                val mediaView = view.findViewById<LevelPlayMediaView>(R.id.ad_media)
                val ctaView =
                    view.findViewById<TextView>(R.id.ad_call_to_action)
                view.findViewById<ImageView>(R.id.iv_ad_close)
                    .setOnClickListener({ this.onCloseClicked(it) })

                // Missing title, body or advertiser text becomes an empty string; advertiser and
                // body views are hidden when empty.
                titleView.text = nativeAd?.title ?: ""
                bodyView.text = nativeAd?.body ?: ""
                advertiserView.text = nativeAd?.advertiser ?: ""
                if (TextUtils.isEmpty(nativeAd?.advertiser)) {
                    advertiserView.visibility = View.GONE
                } else {
                    advertiserView.visibility = View.VISIBLE
                }
                // Extra height in dp reserved for the body text
                var extraHeightDp = 0
                if (TextUtils.isEmpty(nativeAd?.body)) {
                    bodyView.visibility = View.GONE
                } else {
                    // Body text adds 20 dp to the 117 dp base added below, giving 137 dp instead
                    // of 117.
                    extraHeightDp = 20
                    bodyView.visibility = View.VISIBLE
                }
                ctaView.text = nativeAd?.callToAction ?: StringDecoder.decode("", "")
                val iconView = nativeAd?.icon

                // The icon view is shown only when the SDK supplied both an icon and a drawable
                // for it.
                if (iconView != null) {
                    if (iconView.drawable != null) {
                        appIconView.setImageDrawable(iconView.drawable)
                        appIconView.visibility = View.VISIBLE
                    } else {
                        appIconView.visibility = View.GONE
                    }
                } else {
                    appIconView.visibility = View.GONE
                }

                view.setTitleView(titleView)
                view.setIconView(appIconView)
                view.setMediaView(mediaView)
                view.setCallToActionView(ctaView)
                view.setBodyView(bodyView)

                val params =
                    adContainer?.layoutParams as FrameLayout.LayoutParams
                // Side padding is in a 750-unit scale of screen width, for example 1080 - 1080 *
                // 30 / 750 = 1080 - 43 = 1037 with integer division.
                val width: Int =
                    ScreenUtils.getScreenWidth(activity) - (ScreenUtils.getScreenWidth(
                        activity
                    ) * BannerAdController.nativeLeftRightPadding / 750)
                params.width = width
                extraHeightDp += 117
                // Height is about 0.523 of the width plus the extra dp in pixels, for example 1037
                // * 0.523 = 542.35 plus 137 * 3 + 0.5 truncated to 411, which truncates to 953
                // pixels.
                params.height =
                    (width * 0.523 + (extraHeightDp * activity.resources.displayMetrics.density + 0.5f).toInt()).toInt()
                // The vertical margin uses a 1334-unit scale of screen height, for example 2400 *
                // 40 / 1334 = 71 pixels.
                val height: Int =
                    ((ScreenUtils.getScreenHeight(activity) * BannerAdController.nativeTopBottomPadding) / 1334)

                // Location 0 anchors to the bottom; any other value anchors to the top with the
                // same margin.
                if (BannerAdController.nativeLocation == 0) {
                    params.bottomMargin = height
                    params.gravity =
                        (Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                } else {
                    params.topMargin = height
                    params.gravity = (Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                }

                adContainer?.layoutParams = params

                val ad = nativeAd
                if (ad != null) {
                    // Earlier ad views are removed so the container holds only the newly inflated
                    // layout.
                    adContainer?.removeAllViews()
                    adContainer?.visibility = View.VISIBLE
                    adContainer?.addView(view)
                    view.registerNativeAdViews(ad)

                    // Moving the ad out of nativeAd makes isReady false, so a second show reports
                    // not ready until another load completes.
                    displayedAd = nativeAd
                    nativeAd = null
                }
            } else {
                this.listener?.onAdError(AdErrorCode.fromCode(AdErrorCode.CODE_SHOW_FAILED_AD_NOT_READY))
            }
        }
    }

    override fun isReady(): Boolean {
        return nativeAd != null
    }

    override fun describe(): String {
        return StringDecoder.decode("", "")
    }

    /** 原生广告被隐藏时停止其刷新倒计时 */
    fun unregisterViews() {
        cancelRefreshCountdown()
    }

    /**
     * Hides the container and hands teardown to BannerAdController.
     */
    private fun onCloseClicked(view: View?) {
        adContainer?.visibility = View.GONE
        BannerAdController.destroyNativeAds()
    }

    /**
     * If a native ad is still wanted, it marks the show request and reloads; otherwise it only
     * logs, so the refresh chain ends there.
     */
    private fun onTimerFinished() {
        if (BannerAdController.nativeShowRequested) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            showRequested = true
            load()
        } else {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        }
    }
}
