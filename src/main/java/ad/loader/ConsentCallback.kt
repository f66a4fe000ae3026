/*
 * Routes the consent-info result: true shows the consent dialog on the UI thread, and
 * ConsentSettingCallback handles the choice; false loads all ads directly.
 */
package ad.loader

import analytics.Logger
import analytics.ThreadUtils
import android.app.Activity
import app.consent.DialogHelper
import strings.StringDecoder
import com.example.ad_lib.sdk.bean.WCallback
import kotlin.jvm.internal.Ref

internal class ConsentCallback(
private val called: Ref.BooleanRef,
private val activity: Activity
) : WCallback<Boolean> {
override fun onCall(privacyOpt: Boolean) {
if (called.element) return
Logger.debug(Logger.logTag, StringDecoder.decode("", "") + privacyOpt)
// The flag is set after the debug log but before branching, so a repeated delivery cannot show the
// dialog or load ads twice.
called.element = true
if (privacyOpt) {
// The dialog is posted to the UI thread, whatever thread invokes onCall.
ThreadUtils.runOnUiThread { showPrivacyDialog(activity) }
} else {
AdManager.loadAllAds()
}
}
companion object {
fun showPrivacyDialog(activity: Activity) {
DialogHelper.showConsentDialog(activity, ConsentSettingCallback())
}
}
}
