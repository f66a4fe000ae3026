/*
 * Measures an activity's window in pixels, using WindowMetrics bounds on API 30 and above and the
 * Display size below that, and classifies its aspect ratio.
 */
package analytics

import strings.StringDecoder
import ad.loader.StringAppender
import android.app.Activity
import android.content.res.Configuration
import android.os.Build

object ScreenUtils {

    fun getScreenHeight(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            activity.windowManager.currentWindowMetrics.bounds.height()
        else
            activity.windowManager.defaultDisplay.height
    }

    fun getScreenWidth(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            activity.windowManager.currentWindowMetrics.bounds.width()
        else
            activity.windowManager.defaultDisplay.width
    }

    /**
     * A null activity or a zero width or height counts as short.
     */
    fun isShortScreen(activity: Activity?): Boolean {
        activity ?: return true
        val width = getScreenWidth(activity)
        val height = getScreenHeight(activity)
        if (width == 0 || height == 0) return true
        val ratio = width.toFloat() / height
        Logger.logTag.let {
            Logger.debug(
                it,
                StringAppender.appendWithIndex(
                    "", "",
                    StringAppender.appendWithIndex(
                        "", "",
                        StringBuilder().append(StringDecoder.decode("", ""))
                            .append(activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT),
                        width
                    ),
                    height
                ).append(StringDecoder.decode("", "")).append(ratio).toString()
            )
        }
        // Width divided by height above 0.5622 gives true: 1080x1920 gives 0.5625, so true, while
        // 1080x2340 gives about 0.4615, so false.
        return if (ratio > 0.5622) true else false
    }
}
