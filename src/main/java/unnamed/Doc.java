package unnamed;

import java.io.Serializable;
import java.util.LinkedList;

/** A document (article) of the doc lists and the user data. */
public class Doc implements Serializable {
    public String     id;
    public String     name;
    public String     type;
    public String     imageUrl;
    public String     url;
    public String     summary;
    public String     source;
    public String     extra;
    /** Non-zero keeps the contents when the doc leaves the recent docs. */
    public int        keepFlag;
    public long       timestamp;
    public LinkedList contents;
}
