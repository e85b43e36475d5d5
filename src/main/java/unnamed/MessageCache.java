package unnamed;

/** Cached messages, kept in a preferences file of their own. */
public class MessageCache {
    private static final String NAME = "message_cache";

    public static void clear() {
        PrefsUtil.clear(NAME);
    }
}
