package ads.session;

import android.app.Activity;

/**
 * Base class for loadable ad units.
 */
public abstract class AdLoader {

    public abstract boolean isReady();

    public abstract void load(Activity activity, String appKey);

    public String appKey;

    public abstract AdCountdown createBannerAd();

    public abstract AdCountdown createInterstitialAd();
    public abstract AdCountdown createRewardedAd();
    public abstract AdCountdown createNativeAd();
}
