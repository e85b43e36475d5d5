package unnamed;

import android.content.SharedPreferences;

import java.util.Map;

/** Visit records of each type, in a preferences file of that type: each key holds its time (long). */
public class VisitRecord {
    private static final String NAME = "visit_record_";

    /** Removes the records of this type made at or after time. */
    public static void clear(long time, int type) {
        SharedPreferences pref = PrefsUtil.get(NAME + type);
        SharedPreferences.Editor editor = pref.edit();
        for (Map.Entry<String, ?> e : pref.getAll().entrySet()) {
            if (e.getValue() instanceof Long && (Long) e.getValue() >= time) {
                editor.remove(e.getKey());
            }
        }
        editor.commit();
    }
}
