/*
 * Handles the consent-info result only once, because the shared flag makes any later call return
 * at once. When the consent switch is 0, all ads load straight away. Otherwise a ConsentCallback
 * is installed on DialogHelper and fed from stored preferences. It gets false when the stored flag
 * is set, or whether the saved string is among DialogHelper.decodedStrings.
 */
package ad.loader

import analytics.Logger
import analytics.PrefsManager
import android.app.Activity
import android.text.TextUtils
import app.consent.DialogHelper
import app.network.RequestUtils
import strings.StringDecoder
import com.example.ad_lib.sdk.bean.WCallback
import kotlin.jvm.internal.Ref

internal class ConsentInfoCallback(
private val called: Ref.BooleanRef,
private val activity: Activity
) : WCallback<Boolean> {
override fun onCall(retryResult: Boolean) {
// Only the first call gets past here, and the flag stays true afterwards.
if (called.element) return
called.element = true
Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
if (RequestUtils.consentSwitch == 0) {
// 为 0 时跳过隐私弹窗，直接加载广告
Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
AdManager.loadAllAds()
return
}
Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
// A fresh Ref is made on each call and is handed only to the new ConsentCallback.
val flag = Ref.BooleanRef()
DialogHelper.consentCallback = ConsentCallback(flag, activity)
val storedFlag = PrefsManager.getInstance().getPreferences()
?.getBoolean(StringDecoder.decode("", ""), false) ?: false
// 已有记录时直接回调 false，否则按保存的值决定是否需要弹窗
if (storedFlag) {
DialogHelper.consentCallback?.onCall(false)
} else {
val savedValue = PrefsManager.getInstance().getPreferences()
?.getString(StringDecoder.decode("", ""), "") ?: ""
// With no saved string and no stored flag, no callback fires here.
if (!TextUtils.isEmpty(savedValue)) {
DialogHelper.consentCallback?.onCall(savedValue in DialogHelper.decodedStrings)
}
}
}
}
