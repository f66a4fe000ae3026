/*
 * An empty AdCountdown subclass that banner implementations can extend.
 */
package ads.session;

public abstract class BannerAd extends AdCountdown {
}
