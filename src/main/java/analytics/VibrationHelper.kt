/*
 * Plays device vibrations: either a single pulse of a given length and strength, or a waveform
 * built from matching timing and amplitude arrays with an optional repeat point. Both methods
 * share one cached Vibrator. Each method fetches the Vibrator on first use and skips all work when
 * the device reports no vibrator. The pattern path checks its inputs and logs a problem before
 * returning, so bad arrays or repeat indexes never reach VibrationEffect.
 */
package analytics

import strings.StringDecoder
import ad.loader.StringAppender
import android.app.Application
import android.os.VibrationEffect
import android.os.Vibrator

object VibrationHelper {
    /**
     * Shared by both methods and filled lazily. If getSystemService yields null, it stays null and
     * the lookup is tried again on the next call.
     */
    @JvmField
    var vibrator: Vibrator? = null

    @JvmStatic
    fun vibrate(
        application: Application,
        milliseconds: Long,
        amplitude: Int,
    ) {
        if (vibrator == null) {
            vibrator = application.getSystemService(StringDecoder.decode("", "")) as Vibrator?
        }

        if (vibrator?.hasVibrator() == true) {
            val vibrationEffect by lazy {
                // Amplitudes below 1 fall back to the platform default, and larger ones are capped
                // at 255. For example, 0 uses DEFAULT_AMPLITUDE, 120 stays 120 and 300 becomes
                // 255.
                if (amplitude < 1) {
                    VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE)
                } else {
                    VibrationEffect.createOneShot(milliseconds, minOf(255, amplitude))
                }
            }

            vibrator?.vibrate(vibrationEffect)
        }
    }

    /**
     * Validation runs in order: null or empty timings, then null or empty amplitudes, then a size
     * mismatch. Each failure logs and returns without vibrating, because createWaveform needs two
     * arrays of equal length.
     */
    @JvmStatic
    fun vibratePattern(
        application: Application,
        timingsArray: LongArray?,
        amplitudeArray: IntArray?,
        repeatIndex: Int,
    ) {
        if (vibrator == null) {
            vibrator = application.getSystemService(StringDecoder.decode("", "")) as Vibrator?
        }
        if (vibrator?.hasVibrator() == true) {
            // Check if timingsArray is null or empty
            if (timingsArray == null || timingsArray.isEmpty()) {
                Logger.error(Logger.logTag, StringDecoder.decode("", ""))
                return // Exit if timingsArray is null or empty
            }

            // Check if amplitudeArray is null or empty
            if (amplitudeArray == null || amplitudeArray.isEmpty()) {
                Logger.error(Logger.logTag, StringDecoder.decode("", ""))
                return // Exit if amplitudeArray is null or empty
            }

            // Check if both timingsArray and amplitudeArray have the same size
            if (timingsArray.size != amplitudeArray.size) {
                Logger.error(Logger.logTag, StringDecoder.decode("", ""))
                return // Exit if the sizes do not match
            }
            // Adjust repeatIndex to handle various cases
            val adjustedRepeatIndex =
                when {
                    repeatIndex == -1 -> -1 // Use -1 directly for no repeat
                    // Out-of-range indexes are corrected rather than rejected. With four timings,
                    // a repeat index of 7 logs and becomes 3, and -5 logs and becomes -1, which
                    // means no repeat.
                    repeatIndex < 0 || repeatIndex >= timingsArray.size -> {
                        when {
                            repeatIndex < -1 -> {
                                val message =
                                    StringAppender.appendWithIndex("", "", StringBuilder(), repeatIndex)
                                        .append(StringDecoder.decode("", ""))
                                        .toString()
                                Logger.error(Logger.logTag, message)
                                -1
                            }
                            else -> {
                                val message =
                                    StringAppender.appendWithIndex("", "", StringBuilder(), repeatIndex)
                                        .append(StringDecoder.decode("", ""))
                                        .toString()
                                Logger.error(Logger.logTag, message)
                                timingsArray.size - 1
                            } // Clamp to the maximum index
                        }
                    }
                    else -> repeatIndex // Keep the repeatIndex as is if valid
                }
            // Built only after every check above has passed, so the arrays are non-null and of
            // equal size here.
            val vibrationEffect =
                VibrationEffect.createWaveform(
                    timingsArray,
                    amplitudeArray,
                    adjustedRepeatIndex,
                )
            vibrator?.vibrate(vibrationEffect)
        }
    }
}
