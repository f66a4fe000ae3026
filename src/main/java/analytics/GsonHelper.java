package analytics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public abstract class GsonHelper {
    public static Gson gson;

    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }

    public static String toJson(Object obj) {
        try {
            Gson current;
            synchronized (GsonHelper.class) {
                if (gson == null) {
                    gson = new GsonBuilder().create();
                }
                current = gson;
            }
            return current.toJson(obj);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }
}
