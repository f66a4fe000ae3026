package ads.session;

public abstract class AppOpenAd extends AdCountdown {

}
