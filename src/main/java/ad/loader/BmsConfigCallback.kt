/*
 * Handles the engine-ready signal from the BMS config load by forwarding it with the online
 * config, then starts the consent request if AdManager.consentRequested is still false, using the
 * current activity as host.
 */
package ad.loader

import analytics.Logger
import app.consent.ConsentHelper
import app.network.RequestUtils
import strings.StringDecoder
import com.example.ad_lib.sdk.bean.WCallback
import kotlin.jvm.internal.Ref

/**
 * BMS 配置回调：通知 [AdManager.callback]，首次回调时拉起 Consent 流程。
 */
internal class BmsConfigCallback(private val called: Ref.BooleanRef) : WCallback<Boolean> {
    override fun onCall(engineReady: Boolean) {
        // The shared flag turns later calls on the same holder into no-ops, so the host callback
        // fires at most once.
        if (called.element) return
        called.element = true
        AdManager.callback?.onBMSConfigCallBack(engineReady, RequestUtils.onlineConfig)
        if (!AdManager.consentRequested) {
            AdManager.consentRequested = true
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            // If no activity is held, consent is not requested now, yet consentRequested has
            // already been set to true.
            AdManager.currentActivityRef.get()?.let { host ->
                val consentCalled = Ref.BooleanRef()
                ConsentHelper.requestConsent(host, ConsentInfoCallback(consentCalled, host))
            }
        }
    }

}
