package unnamed;

/** Cached state, kept in a preferences file of its own. */
public class StateCache {
    private static final String NAME = "state_cache";

    public static void clear() {
        PrefsUtil.clear(NAME);
    }
}
