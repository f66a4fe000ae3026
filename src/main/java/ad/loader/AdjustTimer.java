/*
 * Waits 16 seconds, then tells AdManager's callback whether an Adjust attribution has been
 * recorded and clears AdManager's pending flag.
 */
package ad.loader;

import android.os.CountDownTimer;

import com.example.ad_lib.sdk.WCommercialSDKCallBack;

/** Waits for the Adjust attribution and reports whether it has arrived. */
public final class AdjustTimer extends CountDownTimer {

    public AdjustTimer() {
        // 16000 ms total with 1000 ms ticks; the ticks do nothing, only onFinish acts.
        super(16_000, 1_000);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // no-op
    }

    @Override
    public void onFinish() {
        WCommercialSDKCallBack callback = AdManager.callback;
        if (AdManager.adjustAttribution == null) {
            if (callback != null) callback.onAdjustCallBack(false);
        } else {
            if (callback != null) callback.onAdjustCallBack(true);
        }
        // Cleared in both branches, even when no callback is registered.
        AdManager.pendingAdjustCallback = false;
    }
}
