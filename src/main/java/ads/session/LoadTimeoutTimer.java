/*
 * A CountDownTimer kept per loading ad, where ticks are ignored and only the finish matters. A
 * state other than LOADING at finish is left alone, so an ad that loaded or failed in time is
 * untouched.
 */
package ads.session;

import strings.StringDecoder;

import analytics.Logger;

import android.os.CountDownTimer;

/** Load timeout: when finished, moves an owner still LOADING to RETRYING, so that it may load again. */
public final class LoadTimeoutTimer extends CountDownTimer {

    public final AdCountdown owner;

    public LoadTimeoutTimer(AdCountdown owner, long millis) {
        // millis is the whole timeout, and 1000 is only the tick interval in ms.
        super(millis, 1000);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // no-op
    }

    @Override
    public void onFinish() {
        if (owner.state == AdState.LOADING) {
            Logger.INSTANCE.debug(Logger.INSTANCE.getLogTag(), owner.describe() + StringDecoder.decode("", ""));
            owner.setState(AdState.RETRYING);
        }
    }
}
