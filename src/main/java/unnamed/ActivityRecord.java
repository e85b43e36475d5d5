package unnamed;

/** Activity records, kept in a preferences file of their own. */
public class ActivityRecord {
    private static final String NAME = "activity_record";

    public static void clear() {
        PrefsUtil.clear(NAME);
    }
}
