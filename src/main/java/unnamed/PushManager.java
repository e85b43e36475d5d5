package unnamed;

/** The push state, kept in a preferences file. */
public class PushManager {
    private static final String NAME = "push_state";
    private static PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void clear() {
        PrefsUtil.clear(NAME);
    }
}
