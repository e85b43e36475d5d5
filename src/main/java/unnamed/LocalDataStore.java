package unnamed;

/** Local data, and what of it is saved, each in a preferences file of its own. */
public class LocalDataStore {
    private static final String NAME       = "local_data";
    private static final String SAVED_NAME = "local_data_saved";

    public static void clear() {
        PrefsUtil.clear(NAME);
    }

    public static void clearSaved() {
        PrefsUtil.clear(SAVED_NAME);
    }
}
