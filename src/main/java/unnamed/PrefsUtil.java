/*
 * Reads and writes one preferences file of the app's own through the application instance, and
 * lets other classes of this package fetch or empty any named file the same way; every write here
 * commits before returning.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.yidian.guangzhou.HipuApplication;

/** The app's own preferences file. */
public class PrefsUtil {
    private static final String NAME = "hipu_prefs";

    /**
     * HipuApplication.onCreate must have run first, since getInstance is null until then and this
     * call would throw NullPointerException; MODE_PRIVATE keeps the file to this app.
     */
    static SharedPreferences get(String name) {
        return HipuApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Empties the preferences file name. */
    static void clear(String name) {
        get(name).edit().clear().commit();
    }

    /**
     * A missing key reads as 0 here, as null in getString and as false in getBoolean.
     */
    public static int getInt(String key) {
        return get(NAME).getInt(key, 0);
    }

    public static String getString(String key) {
        return get(NAME).getString(key, null);
    }

    public static boolean getBoolean(String key) {
        return get(NAME).getBoolean(key, false);
    }

    /**
     * Each put commits at once and blocks until the file is written.
     */
    public static void putInt(String key, int value) {
        get(NAME).edit().putInt(key, value).commit();
    }

    public static void putString(String key, String value) {
        get(NAME).edit().putString(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        get(NAME).edit().putBoolean(key, value).commit();
    }

    /**
     * Empties only the app's own file, not the files that other classes name.
     */
    public static void clear() {
        clear(NAME);
    }
}
