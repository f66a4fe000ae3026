package ads.session;

import strings.StringDecoder;

import analytics.Logger;

import android.os.CountDownTimer;

/** When finished, moves its owner from RETRYING to LOADING. */
public final class RetryTimer extends CountDownTimer {

    public final AdCountdown owner;

    public RetryTimer(AdCountdown owner, long millis) {
        super(millis, 1000);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // no-op
    }

    @Override
    public void onFinish() {
        if (owner.state == AdState.RETRYING) {
            Logger.debug(Logger.logTag, owner.describe() + StringDecoder.decode("", ""));
            owner.setState(AdState.LOADING);
        }
    }
}
