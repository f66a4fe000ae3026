/*
 * Lazily builds one shared default Gson and uses it to serialize objects, returning null when
 * serialization throws a JSON syntax error.
 */
package analytics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public abstract class GsonHelper {
    public static Gson gson;

    /**
     * Synchronized so concurrent first calls create only one Gson.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }

    public static String toJson(Object obj) {
        try {
            return getGson().toJson(obj);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
}
