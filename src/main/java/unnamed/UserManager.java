/*
 * Keeps the process-wide user state in one lazily created instance: the current account and its
 * cookie, per-user document data, news and document caches, and records of visited and deleted
 * documents. The constructor loads only the visited-document map. initData then loads the account
 * from preferences and the cookie, best news, user data and deleted documents from storage, and
 * release writes them back. Many lists are public, nullable fields that other code replaces
 * directly, so the methods check for null before use. clearAccount wipes stored state and replaces
 * the instance through reset, so references obtained earlier from getInstance become stale.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.yidian.guangzhou.HipuApplication;
import com.yidian.guangzhou.data.Keyword;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class UserManager {
    private static final String             tag                    = UserManager.class.getSimpleName();
    /** The singleton instance */
    private static volatile UserManager     instance               = null;
    /** Local cache of user data */
    List<UserData>                          userDataList           = new LinkedList<UserData>();
    public boolean                          loaded                 = false;
    public boolean                          pendingSave            = false;
    public boolean                          hasChanges             = false;
    public long                             lastUpdateTime         = 0;
    public Config                           config                 = null;
    /** Used for notification */
    public int                              pushNewCount           = 0;
    /** Used for notification */
    public String                           lastPushNews           = null;
    /** Used for notification */
    public boolean                          hasNewPush             = false;
    public boolean                          flag                   = false;

    public PendingResult                    pendingResult          = null;
    public LinkedList<NewsItem>             tempNewsList           = null;
    public Recommendation                   recommendation         = null;
    public LinkedList<NewsItem>             bestNewsList           = null;
    public LinkedList<Keyword>              keywords               = null;
    public LinkedList<Doc>                  cachedDocs             = null;
    public LinkedList<NewsItem>             hotNewsList            = null;
    /**
     * Holds hash codes of deleted document ids; addDeletedDoc keeps it at no more than 200
     * entries.
     */
    public ArrayList<Integer>               deletedDocList         = new ArrayList<Integer>(200);
    public int                              lastIndex              = -1;
    public int                              lastCount              = -1;

    public boolean                          bestNewsDirty          = false;
    public boolean                          hotNewsDirty           = false;
    /**
     * Maps a document id to its visit data. The constructor always leaves it as a non-null map.
     */
    public HashMap<String, VisitedDoc>      visitedDocs;
    /**
     * Once set, saveVisitedDocs clears the whole map before writing it, and nothing in this class
     * sets the flag back to false.
     */
    private boolean                         visitedOverflow        = false;
    private final static int                VISITED_DOCS_SIZE      = 600;
    /** Current logged-in user's account */
    Account                                 account                = null;
    String                                  cookie                 = null;
    int                                     count                  = 0;
    /** List of recent found doc */
    LinkedList<Doc> recentDocs;

    public LinkedList<Doc>                  primaryDocs            = new LinkedList<Doc>();
    public LinkedList<Doc>                  secondaryDocs          = new LinkedList<Doc>();
    public LinkedList<Doc>                  extraDocList;
    public LinkedList<Doc>                  pendingDocs            = new LinkedList<Doc>();
    public boolean                          changed;
    public String                           note;

    /**
     * Runs only through getInstance and reset. Loading visitedDocs here lets isVisited and
     * markVisited work before initData.
     */
    private UserManager() {
        tempNewsList = null;
        pendingDocs = new LinkedList<Doc>();
        loadVisitedDocs();
    }

    /**
     * Uses double-checked locking on the class together with the volatile field, so concurrent
     * first calls build a single instance. Building it reads the visited-doc file.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }

        return instance;
    }

    /**
     * Replaces the singleton with a fresh instance and runs release(false) on it at once, which
     * writes that empty state over stored data: a default account in preferences, a new user-data
     * record for userId -1, an empty deleted-doc list, zeroed push values and the visited map
     * reloaded by the constructor.
     */
    public static void reset() {
        instance = null;
        instance = new UserManager();
        instance.release(false);
    }

    public void initData() {
        account = Account.loadFromPreferences();
        loadCookie();
        // The list is rebuilt before loadUserData, so the record read from the file becomes its
        // only entry.
        userDataList = new LinkedList<UserData>();
        loadBestNews();
        loadUserData();
        loadDeletedDocs();

        // loadDeletedDocs keeps the current list when nothing is loaded, so this only covers a
        // list set to null elsewhere; this fallback uses capacity 600.
        if (deletedDocList == null) {
            deletedDocList = new ArrayList<Integer>(600);
        }

        loaded = false;
        pendingSave = false;
        hasChanges = false;
        tempNewsList = null;

        cachedDocs = null;
        keywords = null;
        hotNewsList = null;
        recentDocs = new LinkedList<Doc>();
        pendingDocs = new LinkedList<Doc>();

        // Push values come back from the keys that release writes.
        pushNewCount = PrefsUtil.getInt("push_new_count");
        lastPushNews = PrefsUtil.getString("last_push_news");
        hasNewPush = PrefsUtil.getBoolean("has_new_push");
    }

    /**
     * With clearAll true, the in-memory lists are dropped before saving. The saves then write the
     * account, the current user data (best and hot news first), deleted docs, push values and
     * visited docs, in that order.
     */
    public void release(boolean clearAll) {
        if (clearAll) {
            clearAll();
        }

        getAccount().saveAccount();
        saveUserDataWithFields();
        saveDeletedDocs();
        PrefsUtil.putInt("push_new_count", this.pushNewCount);
        PrefsUtil.putString("last_push_news", this.lastPushNews);
        PrefsUtil.putBoolean("has_new_push", this.hasNewPush);

        saveVisitedDocs();
    }

    /** Save user's data to local storage */
    public void saveUserData() {
        // Serializes a copy of the current user's documents with a fixed set of fields and without
        // contents, so the live documents are not changed. It writes the same userData file as
        // saveUserDataWithFields. getCurrentUserData cannot return null here, because getAccount
        // never does.
        UserData ud = getCurrentUserData();
        LinkedList<Doc> recoDocs = ud.getDocs();
        if (recoDocs == null) {
            recoDocs = new LinkedList<Doc>();
        }

        int size = recoDocs.size();
        LinkedList<Doc> copiedDocs = new LinkedList<Doc>();
        Doc doc;
        for (int i = 0; i < size; ++i) {
            doc = recoDocs.get(i);
            Doc newDoc = new Doc();
            newDoc.id = doc.id;
            newDoc.name = doc.name;
            newDoc.type = doc.type;
            newDoc.imageUrl = doc.imageUrl;
            newDoc.url = doc.url;
            newDoc.summary = doc.summary;
            newDoc.keepFlag = doc.keepFlag;
            newDoc.source = doc.source;
            newDoc.timestamp = doc.timestamp;
            newDoc.extra = doc.extra;
            copiedDocs.add(newDoc);
        }

        UserData copy = new UserData();
        copy.setDocs(copiedDocs);
        copy.userId = ud.userId;

        SerializeUtil.saveObject(copy, StorageUtil.getUserDir() + "/userData");
        LogUtil.info(tag, "save user data to file success");
    }

    /**
     * The account, cookie, visited and deleted records are left alone, since release saves them
     * right after this.
     */
    private void clearAll() {
        userDataList.clear();

        clearDocContents(primaryDocs);
        clearDocContents(secondaryDocs);

        bestNewsList = null;
        hotNewsList = null;
        extraDocList = null;
        cachedDocs = null;
        pendingDocs = null;
        tempNewsList = null;
        recentDocs = null;

        if (keywords != null) {
            keywords.clear();
        }
        keywords = null;
        pendingResult = null;
    }

    private void clearDocContents(LinkedList<Doc> docs) {
        if (docs != null) {
            for (Doc doc : docs) {
                if (doc.contents != null) {
                    doc.contents.clear();
                }
            }
        }
    }

    /**
     * Drops null entries while scanning, removes the first record with the same userId, and
     * appends the new one at the end. Example: [A(1), null, B(2)] plus C(2) becomes [A, C]. After
     * each null removal the index and size step back so the next element is not skipped.
     */
    public void addUserData(UserData userData) {
        if (userData == null) {
            return;
        }

        int size = userDataList.size();
        UserData data = null;
        for (int i = 0; i < size; ++i) {
            // drop null entries
            if (userDataList.get(i) == null) {
                userDataList.remove(i);
                --i;
                --size;
                continue;
            }

            data = userDataList.get(i);
            if (data.userId == userData.userId) {
                userDataList.remove(i);
                break;
            }
        }

        userDataList.add(userData);
    }

    /** Get the user's data associated with current logged in user account */
    public UserData getCurrentUserData() {
        // Always uses the singleton's account, which getAccount never leaves null. For a negative
        // userId, getUserData returns null, so each call creates a fresh record with that id and
        // addUserData replaces the previous one; with the default id -1 the result is a new, empty
        // record every time.
        Account account = UserManager.getInstance().getAccount();
        UserData data = null;
        if (account != null) {
            data = UserManager.getInstance().getUserData(UserManager.getInstance().account.userId);
            if (data == null) {
                data = new UserData();
                data.userId = account.userId;
                UserManager.getInstance().addUserData(data);
            }
        }

        return data;
    }

    /**
     * Get the user data for the given user id, creating it when absent.
     */
    public UserData getUserData(int userId) {
        // Negative ids, including the default -1, get null and nothing is created.
        if (userId < 0) {
            return null;
        }

        UserData data = null;
        Iterator<UserData> iter = userDataList.iterator();
        while (iter.hasNext()) {
            data = iter.next();
            if (data != null && data.userId == userId) {
                return data;
            }
        }

        // Appended directly rather than through addUserData, since the scan above found no record
        // with this id.
        data = new UserData();
        data.userId = userId;
        userDataList.add(data);
        return data;
    }

    /** This method find right doc object via doc's id string. */
    public Doc findDoc(String docId) {
        // Searches primaryDocs, then secondaryDocs, then extraDocList and returns the first id
        // match. Any of these lists found null is replaced with an empty one along the way. A null
        // docId matches nothing.
        if (primaryDocs != null) {
            for (Doc doc : primaryDocs) {
                if (doc.id != null && doc.id.equals(docId)) {
                    return doc;
                }
            }
        } else {
            primaryDocs = new LinkedList<Doc>();
        }

        if (secondaryDocs != null) {
            for (Doc doc : secondaryDocs) {
                if (doc.id != null && doc.id.equals(docId)) {
                    return doc;
                }
            }
        } else {
            secondaryDocs = new LinkedList<Doc>();
        }

        if (extraDocList != null) {
            for (Doc doc : extraDocList) {
                if (doc.id != null && doc.id.equals(docId)) {
                    return doc;
                }
            }
        } else {
            extraDocList = new LinkedList<Doc>();
        }

        return null;
    }

    public void clearCache() {
        // Reads the account field directly, so an account must already be set by initData,
        // setAccount or getAccount. The cache directory is named after the user id, e.g. 42 for
        // userId 42.
        String cacheDir = String.valueOf(account.userId);
        StorageUtil.clearDir(cacheDir);

        File file = new File(StorageUtil.getUserDir() + "/bestNewsList");
        if (file.exists()) {
            file.delete();
        }
        if (bestNewsList != null) {
            bestNewsList.clear();
        }
        tempNewsList = null;

        if (userDataList != null) {
            userDataList.clear();
        }
        if (primaryDocs != null) {
            primaryDocs.clear();
        }
        if (secondaryDocs != null) {
            secondaryDocs.clear();
        }
        if (extraDocList != null) {
            extraDocList.clear();
        }
        if (this.pendingDocs != null) {
            this.pendingDocs.clear();
        }
        if (this.tempNewsList != null) {
            this.tempNewsList.clear();
        }
        if (this.bestNewsList != null) {
            this.bestNewsList.clear();
        }
        if (this.keywords != null) {
            this.keywords.clear();
        }
        if (this.cachedDocs != null) {
            this.cachedDocs.clear();
        }
        if (this.hotNewsList != null) {
            this.hotNewsList.clear();
        }
        this.pendingResult = null;

        LocalDataStore.clear();
        MessageCache.clear();

        // Push state is reset only in memory; release writes it to preferences later.
        hasNewPush = false;
        pushNewCount = 0;
        lastPushNews = null;
    }

    /**
     * Writes at most the first 60 items, and only when bestNewsDirty is set. runtimeData is
     * cleared on the live items themselves before they are serialized, and the dirty flag is
     * cleared after the write.
     */
    public void saveBestNews() {
        if (bestNewsList != null && bestNewsDirty) {
            LinkedList<NewsItem> newsList = new LinkedList<NewsItem>();
            NewsItem news;
            for (int i = 0; i < 60 && i < bestNewsList.size(); ++i) {
                news = bestNewsList.get(i);
                news.runtimeData = null;
                newsList.add(news);
            }
            SerializeUtil.saveObject(newsList, StorageUtil.getUserDir() + "/bestNewsList");
            bestNewsDirty = false;
        }
    }

    public void loadBestNews() {
        // When loadObject returns null, bestNewsList keeps its current value.
        Object obj = SerializeUtil.loadObject(StorageUtil.getUserDir() + "/bestNewsList");
        if (obj != null) {
            bestNewsList = (LinkedList<NewsItem>) obj;
        }
    }

    public void saveRecommendedApps(RecommendedApp[] apps) {
        if (apps != null) {
            SerializeUtil.saveObject(apps, StorageUtil.getUserDir() + "/recommendedApp");
        }
    }

    public RecommendedApp[] getRecommendedApps() {
        Object obj = SerializeUtil.loadObject(StorageUtil.getUserDir() + "/recommendedApp");
        // Returns null when nothing is stored or the stored object is not a RecommendedApp array.
        if (obj != null && obj instanceof RecommendedApp[]) {
            return (RecommendedApp[]) obj;
        }
        return null;
    }

    public LinkedList<NewsItem> getPushNewsList() {
        Object obj = SerializeUtil.loadObject(StorageUtil.getUserDir() + "/pushNewsList");
        if (obj != null) {
            return (LinkedList<NewsItem>) obj;
        }
        return null;
    }

    public void savePushNewsList(List<NewsItem> newsList) {
        SerializeUtil.saveObject(newsList, StorageUtil.getUserDir() + "/pushNewsList");
    }

    /**
     * Same scheme as saveBestNews, with a limit of 40 items and its own dirty flag.
     */
    public void saveHotNews() {
        if (hotNewsList != null && hotNewsDirty) {
            LinkedList<NewsItem> newsList = new LinkedList<NewsItem>();
            for (int i = 0; i < 40 && i < hotNewsList.size(); ++i) {
                NewsItem news = hotNewsList.get(i);
                news.runtimeData = null;
                newsList.add(news);
            }
            SerializeUtil.saveObject(newsList, StorageUtil.getUserDir() + "/hotNewsList");
            hotNewsDirty = false;
        }
    }

    /**
     * initData does not call this, so hotNewsList stays null until something calls it.
     */
    public void loadHotNews() {
        Object obj = SerializeUtil.loadObject(StorageUtil.getUserDir() + "/hotNewsList");
        if (obj != null) {
            hotNewsList = (LinkedList<NewsItem>) obj;
        }
    }

    public void loadDeletedDocs() {
        Object obj = SerializeUtil.loadObject(StorageUtil.getUserDir() + "/deletedDocList");
        if (obj != null) {
            deletedDocList = (ArrayList<Integer>) obj;
        }
    }

    public void saveDeletedDocs() {
        if (deletedDocList != null) {
            SerializeUtil.saveObject(deletedDocList, StorageUtil.getUserDir() + "/deletedDocList");
        }
    }

    public void saveUserDataWithFields() {
        // Writes best and hot news first, then the live user record itself, unlike saveUserData,
        // which writes a trimmed copy.
        UserData ud = getCurrentUserData();
        saveBestNews();
        saveHotNews();

        LinkedList<Doc> recoDocs = ud.getDocs();
        if (recoDocs == null) {
            recoDocs = new LinkedList<Doc>();
        }

        int size = recoDocs.size();
        Object[] objs = new Object[size];

        // detach contents so they are not serialized, then restore them
        Doc doc;
        // Each doc's contents are kept in objs by index and set to null so they stay out of the
        // file, then put back by the second loop. This relies on recoDocs not changing between the
        // two loops.
        for (int i = 0; i < size; ++i) {
            doc = recoDocs.get(i);
            objs[i] = doc.contents;
            doc.contents = null;
        }
        SerializeUtil.saveObject(ud, StorageUtil.getUserDir() + "/userData");

        for (int i = 0; i < size; ++i) {
            doc = recoDocs.get(i);
            doc.contents = (LinkedList) objs[i];
        }
        LogUtil.info(tag, "save user data to file success");
    }

    public void loadUserData() {
        Object object = SerializeUtil.loadObject(StorageUtil.getUserDir() + "/userData");
        if (object != null) {
            // Appends rather than replaces. initData creates a new list just before calling this,
            // so there the loaded record is the only entry.
            userDataList.add((UserData) object);
            LogUtil.info(tag, "restore user data from file success");
        } else {
            LogUtil.info(tag, "restore user data from file failed");
        }
    }

    /**
     * Keeps up to 8 recently opened documents with distinct, non-empty ids, oldest first, under a
     * lock on the singleton. Example: with 8 stored, adding a ninth removes the first one, whose
     * contents are dropped unless its keepFlag is non-zero. A doc whose id is already stored is
     * not added again.
     */
    public void addRecentDoc(Doc doc) {
        if (TextUtils.isEmpty(doc.id)) {
            return;
        }

        synchronized (instance) {
            if (recentDocs == null) {
                recentDocs = new LinkedList<Doc>();
            }

            boolean found = false;
            for (Doc docTmp : recentDocs) {
                // Stored ids are never empty because of the check at the top, so docTmp.id is not
                // null here.
                if (docTmp.id.equals(doc.id)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                return;
            }

            if (recentDocs.size() >= 8) {
                Doc docTmp = recentDocs.removeFirst();
                if (docTmp.keepFlag == 0) {
                    docTmp.contents = null;
                }
                recentDocs.add(doc);
            } else {
                recentDocs.add(doc);
            }
        }
    }

    public Doc getRecentDoc(String docId) {
        if (TextUtils.isEmpty(docId)) {
            return null;
        }

        // Takes the same lock as addRecentDoc.
        synchronized (instance) {
            if (recentDocs == null) {
                recentDocs = new LinkedList<Doc>();
            }

            for (Doc doc : recentDocs) {
                if (doc.id != null && doc.id.equals(docId)) {
                    return doc;
                }
            }
        }

        return null;
    }

    /**
     * Looks in the recent documents first, then in the current user's record, then in the three
     * doc lists through findDoc. Returns null when none of them holds the id.
     */
    public Doc findAnyDoc(String docId) {
        Doc doc = getRecentDoc(docId);

        if (doc == null) {
            UserData ud = getCurrentUserData();
            if (ud != null && ud.hasDoc(docId)) {
                doc = ud.findDoc(docId);
            } else {
                doc = getInstance().findDoc(docId);
            }
        }

        return doc;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        // Preferences are written only when the value changes, or on every call while no cookie is
        // held.
        if (this.cookie == null || !this.cookie.equals(cookie)) {
            this.cookie = cookie;
            saveCookie();
        }
    }

    private void saveCookie() {
        SharedPreferences pref = HipuApplication.getInstance().getSharedPreferences("cookie", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cookie", cookie);
        // last_login holds the time of each cookie change, in milliseconds since the epoch.
        editor.putLong("last_login", new Date().getTime());
        editor.commit();
    }

    private void loadCookie() {
        SharedPreferences pref = HipuApplication.getInstance().getSharedPreferences("cookie", Context.MODE_PRIVATE);
        // Null when no cookie was ever saved.
        cookie = pref.getString("cookie", null);
    }

    /** Get current account object */
    public Account getAccount() {
        // Never returns null: a missing account becomes a default one with userId -1. The check is
        // repeated under the lock, so an account that setAccount set meanwhile is kept.
        if (account == null) {
            synchronized (this) {
                if (account == null) {
                    account = new Account();
                }
            }
        }

        return account;
    }

    /**
     * Resets the session before swapping the account, and a null argument installs a default
     * account. The account is not saved here; saveAccount or release does that. This is the same
     * lock that getAccount takes when it creates a default account.
     */
    public synchronized void setAccount(Account acc) {
        SessionManager.getInstance().reset();

        if (acc == null) {
            account = new Account();
        } else {
            account = acc;
        }
    }

    /** Clear current account object and Common used data */
    public void clearAccount() {
        // delete account image cache file
        if (account != null && account.profileUrl != null) {
            // Deletes the cached profile image; any exception is ignored so that clearing
            // continues.
            String name = StorageUtil.getCachePath(account.profileUrl, 0);
            File f = null;
            try {
                f = new File(name);
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {
            }
        }

        // clear account information
        account = null;
        // clear category related data.
        if (primaryDocs != null) {
            primaryDocs.clear();
        }
        if (keywords != null) {
            keywords.clear();
        }
        if (bestNewsList != null) {
            bestNewsList.clear();
        }
        // delete local storage
        File file = new File(StorageUtil.getUserDir() + "/bestNewsList");
        if (file.exists()) {
            file.delete();
        }
        saveBestNews();
        pushNewCount = 0;
        hasNewPush = false;
        lastPushNews = null;
        loaded = false;
        config = null;
        if (extraDocList != null) {
            extraDocList.clear();
        }
        userDataList.clear();
        LocalDataStore.clear();
        MessageCache.clear();
        PrefsUtil.clear();
        FileCache.clear();
        StateCache.clear();

        // Once the account preferences are cleared, reset builds a new instance whose
        // release(false) writes a default account back. This object is then no longer the
        // singleton, and callers must call getInstance again.
        Account.clearPreferences();
        UserManager.reset();
    }

    public void addDeletedDoc(String docId) {
        if (deletedDocList == null) {
            deletedDocList = new ArrayList<Integer>(200);
        }

        // Stores hash codes, not the ids. When the list already holds 200 entries, the 100 oldest
        // are removed before the add, e.g. 200 become 100 and then 101. docId must not be null.
        if (deletedDocList.size() > 199) {
            for (int i = 0; i < 100; i++) {
                deletedDocList.remove(0);
            }
        }

        deletedDocList.add(docId.hashCode());
    }

    public boolean isVisited(String docId) {
        return visitedDocs.containsKey(docId);
    }

    public void markVisited(String docId, String data) {
        // The size check runs before the insert, so the flag is set on the first call made while
        // the map holds more than 600 entries, e.g. 601. Entries keep being added until the next
        // save clears the map.
        if (!visitedOverflow && visitedDocs.size() > VISITED_DOCS_SIZE) {
            visitedOverflow = true;
        }

        // An existing entry is updated in place rather than replaced.
        if (visitedDocs.containsKey(docId)) {
            VisitedDoc v = visitedDocs.get(docId);
            v.data = data;
        } else {
            visitedDocs.put(docId, new VisitedDoc(data));
        }
    }

    private void saveVisitedDocs() {
        // After an overflow the whole map is cleared and written out empty, instead of trimming
        // old entries.
        if (visitedOverflow) {
            visitedDocs.clear();
        }

        SerializeUtil.saveObject(visitedDocs, StorageUtil.getUserDir() + "/visitedDocs");
    }

    private void loadVisitedDocs() {
        Object obj = SerializeUtil.loadObject(StorageUtil.getUserDir() + "/visitedDocs");
        // Falls back to an empty map when loadObject returns null.
        if (obj != null) {
            visitedDocs = (HashMap<String, VisitedDoc>) obj;
        }
        if (visitedDocs == null) {
            visitedDocs = new HashMap<String, VisitedDoc>();
        }
    }

    /**
     * Returns and resets the changed flag (not thread safe).
     */
    public boolean consumeChanged() {
        boolean value = false;
        if (changed) {
            changed = false;
            value = true;
        }
        return value;
    }
}
