/*
 * Wraps one private SharedPreferences file in a lazily created singleton, opening it through the
 * current activity or else the application context held by AdManager. put picks the typed editor
 * method from the value's runtime type, and getString reads strings back. The daily counter keys
 * end with the current date, read once at class initialization, so a process that runs past
 * midnight keeps using the earlier date's keys.
 */
package analytics;

import strings.StringDecoder;

import ad.loader.AdManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public final class PrefsManager {

    public static final String prefsName = StringDecoder.decode("", "");

    public static final String dailyInterShowCountKey;

    public static final String dailyHitCountKey;

    public static final String dailyHitSuccessCountKey;


    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    public static volatile PrefsManager instance;

    /**
     * Cached after the first successful lookup in getPreferences; stays null while neither an
     * activity nor the application is available.
     */
    public SharedPreferences preferences;

    static {
        // 解码结果未使用
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        dailyInterShowCountKey = StringDecoder.decode("", "") + DateFormatUtils.getCurrentDate();
        dailyHitCountKey = StringDecoder.decode("", "") + DateFormatUtils.getCurrentDate();
        dailyHitSuccessCountKey = StringDecoder.decode("", "") + DateFormatUtils.getCurrentDate();
    }


    public static PrefsManager getInstance() {
        if (instance == null) {
            synchronized (PrefsManager.class) {
                if (instance == null) {
                    instance = new PrefsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing when no context is available yet; a value of an unlisted type, such as Double,
     * matches no branch, so apply commits an empty edit and nothing is stored. apply writes
     * asynchronously.
     */
    public final void put(String key, Object value) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<String> set = (Set<String>) value;
            editor.putStringSet(key, set);
        }
        editor.apply();
    }


    /**
     * Returns the empty string both when the key is absent and when preferences cannot be opened,
     * so callers cannot tell those cases apart.
     */
    public final String getString(String key) {
        String value = "";
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            value = preferences.getString(key, value);
        }
        return value;
    }

    /**
     * Tries the activity from AdManager.currentActivityRef first, then AdManager.application; once
     * one succeeds the result is cached, so later calls ignore which context is current.
     */
    public final SharedPreferences getPreferences() {
        if (preferences == null) {
            Activity activity = (Activity) AdManager.currentActivityRef.get();
            if (activity != null) {
                preferences = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            } else {
                Context context = AdManager.application;
                if (context != null) {
                    preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                }
            }
        }
        return preferences;
    }
}
