package ads.session;

import android.app.Activity;

/**
 * Base class for loadable ad units.
 */
public abstract class AdLoader {

    public abstract boolean isReady();

    public abstract void load(Activity activity, String appKey);

    public String appKey;

    public abstract AdCountdown getPrimaryConfig();

    public abstract AdCountdown getSecondaryConfig();
    public abstract AdCountdown getTertiaryConfig();
    public abstract AdCountdown getQuaternaryConfig();
}
