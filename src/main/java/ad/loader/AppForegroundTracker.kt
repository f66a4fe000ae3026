/*
 * Tracks when the app process enters and leaves the foreground and reports events for it. onResume
 * stores a start time and clears the backgrounded flag. onPause turns the time since then into
 * whole seconds, sets the flag and reports a stay event. A return from the background reports an
 * event at most once per date, kept in CountryCode.lastReportDate. init must run first; it posts
 * registration to the UI thread, where lifecycle observers must be added.
 */
package ad.loader

import ad.report.EventReporter
import analytics.DateFormatUtils
import analytics.Logger
import analytics.ThreadUtils
import app.init.CountryCode
import app.init.NetworkTimeManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.ad_lib.sdk.bean.Event
import java.util.UUID
import strings.StringDecoder

object AppForegroundTracker : DefaultLifecycleObserver {
    private var resumeTimeMs = 0L
    /**
     * Starts false, so the first resume after launch takes the else branch and reports no return
     * event.
     */
    var backgrounded = false
    /**
     * Chosen at resume and reused at pause, so both ends of a stay are read from the same clock.
     */
    private var useServerTime = true

    fun init() {
        ThreadUtils.runOnUiThread { registerLifecycle() }
    }

    fun registerLifecycle() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppForegroundTracker)
    }

    override fun onResume(owner: LifecycleOwner) {
        useServerTime = NetworkTimeManager.timeCalibrated
        resumeTimeMs = if (useServerTime) NetworkTimeManager.getCalibratedTime() else System.currentTimeMillis()
        Logger.debug(Logger.logTag, StringDecoder.decode("", "") + resumeTimeMs)
        if (backgrounded) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            // Reported once per date when coming back from the background
            if (CountryCode.lastReportDate != DateFormatUtils.getCurrentDate()) {
                val opEvent = Event(
                    0, UUID.randomUUID().toString(),
                    StringDecoder.decode("", ""),
                    NetworkTimeManager.getCalibratedTime(),
                    null,
                    AdManager.currentLevelId,
                )
                EventReporter.reportEvent(opEvent)
                CountryCode.lastReportDate = DateFormatUtils.getCurrentDate()
            }
        } else {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        }
        // Cleared after the check, so a later resume without a pause is not counted as a return.
        backgrounded = false
    }

    override fun onPause(owner: LifecycleOwner) {
        val time = if (useServerTime) NetworkTimeManager.getCalibratedTime() else System.currentTimeMillis()
        // Integer division truncates: 1999 ms gives 1, and 999 ms gives 0.
        val staySec = (time - resumeTimeMs) / 1000
        Logger.debug(
            Logger.logTag,
            StringDecoder.decode("", "") + time + StringDecoder.decode("", "") + staySec + StringDecoder.decode("", "")
        )
        backgrounded = true
        // Skips zero and negative stays, for example under one second or after the clock moved
        // backwards.
        if (staySec <= 0) return
        val tEvent = Event(
            0,
            UUID.randomUUID().toString(),
            StringDecoder.decode("", ""),
            NetworkTimeManager.getCalibratedTime(),
            staySec,
            AdManager.currentLevelId
        )
        EventReporter.reportEvent(tEvent)
    }
}
