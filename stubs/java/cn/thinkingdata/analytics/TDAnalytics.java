// Stand-in for ThinkingData's TDAnalytics facade (cn.thinkingdata.analytics), which no registry here serves.
// Written from its callers in this project (ThinkingTracker.kt, StatisticsUtils.kt, AdManager.kt, ConfigCallback.kt,
// TimeSync*Lambda.kt, FetchAdvertisingId.kt), not from the maker's code. Nothing is sent: the server can't be had.
package cn.thinkingdata.analytics;

import android.os.SystemClock;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Static entry to the ThinkingData clients; the calls without an instance go to the first one started. */
public final class TDAnalytics {

    /** Supplies properties, read again at each tracked event. */
    public interface TDDynamicSuperPropertiesHandler {
        JSONObject getDynamicSuperProperties();
    }

    /** The started clients by instance name (TDConfig.getName()). */
    public static Map<String, ThinkingAnalyticsSDK> sInstances = new HashMap<>();

    static volatile boolean logEnabled;
    private static volatile boolean calibrated;
    private static volatile long calibratedTime;
    private static volatile long calibratedElapsed;
    private static ThinkingAnalyticsSDK defaultInstance;

    private TDAnalytics() {
    }

    public static synchronized void init(TDConfig config) {
        ThinkingAnalyticsSDK instance = sInstances.get(config.getName());
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(config);
            sInstances.put(config.getName(), instance);
        }
        if (defaultInstance == null) {
            defaultInstance = instance;
        }
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public static String getDistinctId() {
        ThinkingAnalyticsSDK instance = defaultInstance;
        return instance == null ? null : instance.getDistinctId();
    }

    public static void login(String accountId) {
        ThinkingAnalyticsSDK instance = defaultInstance;
        if (instance != null) instance.login(accountId);
    }

    public static void setDynamicSuperProperties(TDDynamicSuperPropertiesHandler handler) {
        ThinkingAnalyticsSDK instance = defaultInstance;
        if (instance != null) instance.setDynamicSuperProperties(handler);
    }

    public static void setSuperProperties(JSONObject properties) {
        ThinkingAnalyticsSDK instance = defaultInstance;
        if (instance != null) instance.setSuperProperties(properties);
    }

    /**
     * The types are only passed on and kept; ThinkingData's client then records app start, end and
     * install events by itself, which this one never does.
     */
    public static void enableAutoTrack(int autoTrackTypes) {
        ThinkingAnalyticsSDK instance = defaultInstance;
        if (instance != null) instance.enableAutoTrack(autoTrackTypes);
    }

    /** Sets the current time (ms since the epoch, e.g. from the server); event times then run on from it. */
    public static void calibrateTime(long timestamp) {
        calibratedElapsed = SystemClock.elapsedRealtime();
        calibratedTime = timestamp;
        calibrated = true;
    }

    /** The calibrated time now, or the device time before any calibration. */
    static long now() {
        return calibrated ? calibratedTime + (SystemClock.elapsedRealtime() - calibratedElapsed) : System.currentTimeMillis();
    }
}
