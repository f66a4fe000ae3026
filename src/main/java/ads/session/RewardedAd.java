/*
 * Rewarded ad subtype of AdCountdown that adds no members.
 */
package ads.session;

public abstract class RewardedAd extends AdCountdown {

}
