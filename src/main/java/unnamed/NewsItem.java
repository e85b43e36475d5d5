package unnamed;

import java.io.Serializable;

/** A news item of the best, hot and push news lists. */
public class NewsItem implements Serializable {
    /** Data of the running app; nulled before the item is saved. */
    public Object runtimeData;
}
