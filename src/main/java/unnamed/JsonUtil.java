package unnamed;

import org.json.JSONObject;

/** Reads of JSON values with defaults. */
public class JsonUtil {
    public static int getInt(JSONObject json, String key, int def) {
        return json.optInt(key, def);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean def) {
        return json.optBoolean(key, def);
    }

    /** Null when the key is missing or holds JSON null. */
    public static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
