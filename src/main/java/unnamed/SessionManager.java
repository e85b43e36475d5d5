package unnamed;

/** The session state, kept in a preferences file. */
public class SessionManager {
    private static final String NAME = "session_state";
    private static SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public void reset() {
        PrefsUtil.clear(NAME);
    }
}
