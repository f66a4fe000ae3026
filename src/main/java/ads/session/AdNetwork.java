/*
 * Each ad network supplies loading, a readiness check and four ad factories. All four factories
 * return AdCountdown, the shared base that carries an ad's load state.
 */
package ads.session;

import android.app.Activity;

/**
 * Base class for ad networks: loads a network SDK and creates its ads.
 */
public abstract class AdNetwork {

    public abstract boolean isReady();

    public abstract void load(Activity activity, String appKey);

    /**
     * This field isn't tied to the key passed to load().
     */
    public String appKey;

    public abstract AdCountdown createBannerAd();

    public abstract AdCountdown createInterstitialAd();
    public abstract AdCountdown createRewardedAd();
    public abstract AdCountdown createNativeAd();
}
