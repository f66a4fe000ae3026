// Stand-in for ThinkingData's ThinkingAnalyticsSDK client (cn.thinkingdata.analytics), which no registry here serves.
// Written from its callers in this project (ThinkingTracker.kt, StatisticsUtils.kt, AdManager.kt, EventReporter.kt,
// MyFirebaseMessagingService.kt, AdEventReporter.kt, RewardedAdCallback.kt), not from the maker's code.
// It keeps its records and writes them to the log when logging is on; nothing is sent.
package cn.thinkingdata.analytics;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** One ThinkingData client: tracked events and user-property operations, with its ids and properties. */
public final class ThinkingAnalyticsSDK {

    private static final String TAG = "ThinkingAnalyticsSDK";

    private final TDConfig config;
    /**
     * Each client gets a new random id kept only in memory, whereas ThinkingData stores its
     * distinct id on the device and reuses it across launches.
     */
    private final String distinctId = UUID.randomUUID().toString();
    private String accountId;
    private int autoTrackTypes;
    private final JSONObject superProperties = new JSONObject();
    private TDAnalytics.TDDynamicSuperPropertiesHandler dynamicSuperPropertiesHandler;
    /**
     * User properties are kept locally, and set, setOnce, add, append and unset are applied to
     * this object; ThinkingData's client only records these operations, and the values are worked
     * out on its server.
     */
    private final JSONObject userProperties = new JSONObject();
    private final List<JSONObject> records = new ArrayList<>();

    ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    public String getDistinctId() {
        return distinctId;
    }

    synchronized void login(String accountId) {
        this.accountId = accountId;
    }

    synchronized void setDynamicSuperProperties(TDAnalytics.TDDynamicSuperPropertiesHandler handler) {
        dynamicSuperPropertiesHandler = handler;
    }

    synchronized void setSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    /**
     * Only keeps the types; no automatic app start, end or install events are recorded, unlike
     * ThinkingData's client.
     */
    synchronized void enableAutoTrack(int autoTrackTypes) {
        this.autoTrackTypes = autoTrackTypes;
    }

    /** Keeps an event: its properties over the dynamic super properties over the super properties. */
    public void track(String eventName, JSONObject properties) {
        TDAnalytics.TDDynamicSuperPropertiesHandler handler;
        synchronized (this) {
            handler = dynamicSuperPropertiesHandler;
        }
        JSONObject dynamic = handler == null ? null : handler.getDynamicSuperProperties();
        synchronized (this) {
            JSONObject merged = new JSONObject();
            merge(merged, superProperties);
            merge(merged, dynamic);
            merge(merged, properties);
            record("track", eventName, new Date(TDAnalytics.now()), merged);
        }
    }

    public synchronized void user_set(JSONObject properties) {
        merge(userProperties, properties);
        record("user_set", null, new Date(TDAnalytics.now()), properties);
    }

    public synchronized void user_setOnce(JSONObject properties) {
        if (properties != null) {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!userProperties.has(key)) put(userProperties, key, properties.opt(key));
            }
        }
        record("user_setOnce", null, new Date(TDAnalytics.now()), properties);
    }

    /** Adds each number to the user property of the same name. */
    public synchronized void user_add(JSONObject properties) {
        if (properties != null) {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = properties.opt(key);
                if (!(value instanceof Number)) continue;
                Object old = userProperties.opt(key);
                Number oldNumber = old instanceof Number ? (Number) old : 0;
                boolean whole = !(value instanceof Double || value instanceof Float)
                        && !(oldNumber instanceof Double || oldNumber instanceof Float);
                put(userProperties, key, whole ? (Object) (oldNumber.longValue() + ((Number) value).longValue())
                        : (Object) (oldNumber.doubleValue() + ((Number) value).doubleValue()));
            }
        }
        record("user_add", null, new Date(TDAnalytics.now()), properties);
    }

    public synchronized void user_append(JSONObject properties) {
        append(properties, false);
        record("user_append", null, new Date(TDAnalytics.now()), properties);
    }

    public synchronized void user_uniqAppend(JSONObject properties) {
        append(properties, true);
        record("user_uniqAppend", null, new Date(TDAnalytics.now()), properties);
    }

    /** Removes the user properties named by the keys of [properties], at [time]. */
    public synchronized void user_unset(JSONObject properties, Date time) {
        if (properties != null) {
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                userProperties.remove(keys.next());
            }
        }
        record("user_unset", null, time, properties);
    }

    /** The date as this client writes event times, in the configured time zone. */
    public String getTimeString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(config.defaultTimeZone);
        return format.format(date);
    }

    private void append(JSONObject properties, boolean unique) {
        if (properties == null) return;
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray values = properties.optJSONArray(key);
            if (values == null) continue;
            JSONArray list = userProperties.optJSONArray(key);
            if (list == null) {
                list = new JSONArray();
                put(userProperties, key, list);
            }
            for (int i = 0; i < values.length(); i++) {
                Object value = values.opt(i);
                if (!unique || !contains(list, value)) list.put(value);
            }
        }
    }

    private static boolean contains(JSONArray list, Object value) {
        for (int i = 0; i < list.length(); i++) {
            Object item = list.opt(i);
            if (item == null ? value == null : item.equals(value)) return true;
        }
        return false;
    }

    /** Keeps one record with the ids and time, and writes it to the log when logging is on. */
    private void record(String type, String eventName, Date time, JSONObject properties) {
        JSONObject record = new JSONObject();
        put(record, "#type", type);
        if (eventName != null) put(record, "#event_name", eventName);
        put(record, "#distinct_id", distinctId);
        put(record, "#account_id", accountId);
        put(record, "#time", getTimeString(time));
        put(record, "properties", properties == null ? new JSONObject() : properties);
        records.add(record);
        if (TDAnalytics.logEnabled) {
            Log.i(TAG, config.getName() + ": " + record);
        }
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) return;
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(into, key, from.opt(key));
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "bad value for " + key, e);
        }
    }
}
