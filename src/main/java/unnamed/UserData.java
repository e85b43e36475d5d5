package unnamed;

import java.io.Serializable;
import java.util.LinkedList;

/** The docs of one user, saved to the userData file. A null doc list holds nothing. */
public class UserData implements Serializable {
    public int              userId;
    private LinkedList<Doc> docs;

    public LinkedList<Doc> getDocs() {
        return docs;
    }

    public void setDocs(LinkedList<Doc> docs) {
        this.docs = docs;
    }

    public boolean hasDoc(String docId) {
        return findDoc(docId) != null;
    }

    public Doc findDoc(String docId) {
        if (docs != null) {
            for (Doc doc : docs) {
                if (doc.id != null && doc.id.equals(docId)) {
                    return doc;
                }
            }
        }
        return null;
    }
}
