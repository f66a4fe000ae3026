/*
 * Abstract base for an ad that tracks a load-timeout countdown together with its load, show and
 * revenue state, while subclasses supply readiness checks, loading, showing and a description.
 * startTimer switches to the UI thread and calls startCountdown. That method cancels any timer
 * already held before it builds and starts a new LoadTimeoutTimer from the current timeoutMillis,
 * so repeated calls replace the timer rather than stacking new ones.
 */
package ads.session

import analytics.ThreadUtils
import android.os.CountDownTimer
import kotlin.math.roundToInt

/**
 * 广告加载超时检测
 */
abstract class AdCountdown {
    @JvmField
    var state = AdState.IDLE
    var adId: String? = null    //广告ID
    var listener: AdEventReporter? = null
    var timer: LoadTimeoutTimer? = null
    /**
     * Set this before startTimer, because startCountdown reads it only when it builds the timer.
     */
    var timeoutMillis: Long = (1000 * 45).toLong()  //默认45秒超时
    var displayRequested = false //是否已请求展示
    var finished = false     //是否加载完成
    var delaySeconds: Double = 0.0
    @JvmField
    var loadRevenue = 0.0
    var impressionRevenue = 0.0    //展示收益
    var shown = false       //是否正在展示
    var startedAt: Long = 0

    fun setState(state: AdState) {
        this.state = state
    }

    abstract fun isReady(): Boolean

    abstract fun loadAd(adId: String, listener: AdEventReporter?)

    /** 展示已加载的广告 */
    abstract fun show()

    abstract fun describe(): String

    abstract fun load()

    fun startTimer() {
        // ThreadUtils runs startCountdown on the UI thread, so the timer is replaced there
        // whichever thread calls startTimer.
        ThreadUtils.runOnUiThread {
            startCountdown(this)
        }
    }

    companion object {
        /**
         * 启动计时器
         */
        fun startCountdown(ad: AdCountdown) {
            val timer = ad.timer
            timer?.cancel()
            ad.timer = LoadTimeoutTimer(ad, ad.timeoutMillis)
            ad.timer?.start()
        }

        fun toSeconds(millis: Long): Int {
            // 防止负数超时时间，最少为 0 毫秒
            var timeoutMillis = millis
            if (timeoutMillis < 0) timeoutMillis = 0
            // 四舍五入转换为秒
            return (timeoutMillis / 1000.0).roundToInt()
        }
    }
}
