// Stand-in for ThinkingData's TDConfig (cn.thinkingdata.analytics), which no registry here serves.
// Written from its callers in this project (analytics/ThinkingTracker.kt), not from the maker's code.
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.TimeZone;

/** Settings of one ThinkingData project: app id, server URL, time zone and mode; its name is the app id. */
public final class TDConfig {

    /** Run mode of the client. */
    public enum ModeEnum { NORMAL }

    final Context context;
    final String appId;
    final String serverUrl;
    TimeZone defaultTimeZone = TimeZone.getDefault();
    ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        return new TDConfig(context, appId, serverUrl);
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        defaultTimeZone = timeZone;
    }

    /**
     * Only NORMAL exists here; ThinkingData's ModeEnum also has DEBUG and DEBUG_ONLY.
     */
    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }

    /** The instance name, under which TDAnalytics.sInstances keeps the client. */
    public String getName() {
        return appId;
    }
}
