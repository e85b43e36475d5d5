package unnamed;

import java.io.Serializable;

/** The data kept for a visited doc. */
public class VisitedDoc implements Serializable {
    public String data;

    public VisitedDoc(String data) {
        this.data = data;
    }
}
