/*
 * Robolectric tests of UserManager's storage: each restarts the app, changes the in-memory state,
 * then checks what release, the save and load methods and a further restart give back. They cover
 * user data saved without doc contents, doc lookup across the lists, the recent-doc limit, news
 * lists capped and saved only when dirty, the deleted-doc trim, cookie storage, the session reset
 * on account change, clearing the account and the cache, visited docs and the one-shot changed
 * flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.yidian.guangzhou.HipuApplication;

import java.io.File;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    /**
     * Reassigned after every restart, because a restart replaces the singleton.
     */
    private UserManager um;

    @Before
    public void start() throws Exception {
        AppProcess.restart();
        um = UserManager.getInstance();
    }

    /**
     * Each doc gets a name and one content entry, so tests can see when its contents are dropped.
     */
    private static Doc doc(String id) {
        Doc doc = new Doc();
        doc.id = id;
        doc.name = "name " + id;
        doc.contents = new LinkedList<Object>();
        doc.contents.add("text");
        return doc;
    }

    private static Account account(int userId) {
        Account acc = new Account();
        acc.userId = userId;
        return acc;
    }

    /**
     * runtimeData is set so tests can see which items were stripped before saving.
     */
    private static LinkedList<NewsItem> news(int count) {
        LinkedList<NewsItem> list = new LinkedList<NewsItem>();
        for (int i = 0; i < count; i++) {
            NewsItem item = new NewsItem();
            item.runtimeData = "live";
            list.add(item);
        }
        return list;
    }

    @Test
    public void releaseWritesStateThatTheNextStartReads() throws Exception {
        um.setAccount(account(5));
        LinkedList<Doc> docs = new LinkedList<Doc>();
        docs.add(doc("a"));
        um.getCurrentUserData().setDocs(docs);
        um.addDeletedDoc("gone");
        um.pushNewCount = 2;
        um.markVisited("v", "data");
        // After release(false) and a restart, the account, the user's doc, the deleted-doc hash,
        // the push count and the visited data must all read back.
        um.release(false);

        AppProcess.restart();
        um = UserManager.getInstance();
        assertEquals(5, um.getAccount().userId);
        assertTrue(um.getCurrentUserData().hasDoc("a"));
        // deletedDocList holds the hashCodes of ids, not the ids themselves.
        assertTrue(um.deletedDocList.contains("gone".hashCode()));
        assertEquals(2, um.pushNewCount);
        assertEquals("data", um.visitedDocs.get("v").data);

        um.bestNewsList = news(1);
        um.bestNewsDirty = true;
        // release(true) nulls bestNewsList even though it is dirty, and the next start finds no
        // user docs and no best news.
        um.release(true);
        assertNull(um.bestNewsList);
        AppProcess.restart();
        assertNull(UserManager.getInstance().getCurrentUserData().getDocs());
        assertNull(UserManager.getInstance().bestNewsList);
    }

    @Test
    public void userDataIsSavedWithoutContentsAndFollowsTheAccount() throws Exception {
        // saveAccount makes account 4 the one loaded at restart; getCurrentUserData makes an entry
        // for it, and getUserData finds no entry for -1.
        um.setAccount(account(4));
        um.getAccount().saveAccount();
        UserData ud = um.getCurrentUserData();
        assertEquals(4, ud.userId);
        assertSame(ud, um.getUserData(4));
        assertNull(um.getUserData(-1));
        LinkedList<Doc> docs = new LinkedList<Doc>();
        docs.add(doc("a"));
        ud.setDocs(docs);

        // saveUserData stores the docs without contents yet leaves the in-memory doc's contents
        // alone; loadUserData then adds the stored entry after the live one, making two.
        um.saveUserData();
        assertNotNull(docs.get(0).contents);
        um.loadUserData();
        assertEquals(2, um.userDataList.size());
        Doc stored = um.userDataList.get(1).findDoc("a");
        assertEquals("name a", stored.name);
        assertNull(stored.contents);

        // saveUserDataWithFields is expected to keep changed fields such as extra while still
        // dropping contents from the stored copy.
        docs.get(0).extra = "kept";
        um.saveUserDataWithFields();
        assertNotNull(docs.get(0).contents);
        AppProcess.restart();
        um = UserManager.getInstance();
        stored = um.getCurrentUserData().findDoc("a");
        assertEquals("kept", stored.extra);
        assertNull(stored.contents);

        // addUserData replaces the entry with the same userId instead of adding a second, and
        // switching account makes a new current entry for the new id.
        UserData replacement = new UserData();
        replacement.userId = 4;
        um.addUserData(replacement);
        assertSame(replacement, um.getUserData(4));
        assertEquals(1, um.userDataList.size());
        um.setAccount(account(9));
        assertEquals(9, um.getCurrentUserData().userId);
    }

    @Test
    public void findDocsInListOrderAndRecentDocs() {
        // findDoc searches primaryDocs before secondaryDocs, so the first x wins; a null
        // extraDocList is made anew by the lookup and is searched as well.
        Doc first = doc("x");
        um.primaryDocs.add(first);
        um.secondaryDocs.add(doc("x"));
        um.extraDocList = null;
        assertSame(first, um.findDoc("x"));
        assertNull(um.findDoc("none"));
        assertNotNull(um.extraDocList);
        Doc extra = doc("e");
        um.extraDocList.add(extra);
        assertSame(extra, um.findDoc("e"));

        // findAnyDoc also looks in the recent docs and the current user's docs: the recent x is
        // found before the primary x, and the user's e before the e in extraDocList.
        Doc recent = doc("x");
        um.addRecentDoc(recent);
        assertSame(recent, um.findAnyDoc("x"));
        um.setAccount(account(1));
        LinkedList<Doc> docs = new LinkedList<Doc>();
        Doc owned = doc("e");
        docs.add(owned);
        um.getCurrentUserData().setDocs(docs);
        assertSame(owned, um.findAnyDoc("e"));

        // The second x and the empty id leave the first x in place; r6 then pushes out x and nulls
        // its contents, and r7 pushes out k but keeps its contents, as its keepFlag is non-zero.
        um.addRecentDoc(doc("x"));
        um.addRecentDoc(doc(""));
        Doc kept = doc("k");
        kept.keepFlag = 1;
        um.addRecentDoc(kept);
        for (int i = 0; i < 6; i++) {
            um.addRecentDoc(doc("r" + i));
        }
        assertSame(recent, um.getRecentDoc("x"));
        assertNotNull(recent.contents);

        um.addRecentDoc(doc("r6"));
        assertNull(um.getRecentDoc("x"));
        assertNull(recent.contents);
        um.addRecentDoc(doc("r7"));
        assertNull(um.getRecentDoc("k"));
        assertNotNull(kept.contents);
        assertNotNull(um.getRecentDoc("r7"));
    }

    @Test
    public void clearCacheDeletesFilesAndEmptiesLists() throws Exception {
        // Sets up a cache folder named by the user id, a saved best-news file and filled lists, so
        // clearCache can be seen removing the files and emptying the lists and push fields.
        um.setAccount(account(6));
        File userCache = new File(HipuApplication.getInstance().getCacheDir(), "6");
        assertTrue(userCache.mkdirs());
        File cached = new File(userCache, "page");
        assertTrue(cached.createNewFile());
        um.bestNewsList = news(2);
        um.bestNewsDirty = true;
        um.saveBestNews();
        um.primaryDocs.add(doc("a"));
        um.getUserData(6);
        um.hasNewPush = true;
        um.pushNewCount = 3;

        HipuApplication.getInstance().clearCache();
        assertFalse(cached.exists());
        assertFalse(new File(StorageUtil.getUserDir(), "bestNewsList").exists());
        assertTrue(um.bestNewsList.isEmpty());
        assertTrue(um.primaryDocs.isEmpty());
        assertTrue(um.userDataList.isEmpty());
        assertFalse(um.hasNewPush);
        assertEquals(0, um.pushNewCount);
    }

    @Test
    public void bestAndHotNewsAreSavedOnlyWhenDirtyAndCapped() {
        // Without the dirty flag saveBestNews writes nothing, so loading finds no file and leaves
        // the list null.
        LinkedList<NewsItem> best = news(61);
        um.bestNewsList = best;
        um.saveBestNews();
        um.bestNewsList = null;
        um.loadBestNews();
        assertNull(um.bestNewsList);

        // With the flag set, only the first 60 of 61 items are written and stripped of
        // runtimeData; item 60 keeps it, and the flag is cleared.
        um.bestNewsList = best;
        um.bestNewsDirty = true;
        um.saveBestNews();
        assertFalse(um.bestNewsDirty);
        assertNull(best.get(0).runtimeData);
        assertEquals("live", best.get(60).runtimeData);
        um.bestNewsList = null;
        um.loadBestNews();
        assertEquals(60, um.bestNewsList.size());

        // Hot news is capped the same way at 40: 41 go in, 40 come back with runtimeData nulled.
        um.hotNewsList = news(41);
        um.hotNewsDirty = true;
        um.saveHotNews();
        assertFalse(um.hotNewsDirty);
        um.hotNewsList = null;
        um.loadHotNews();
        assertEquals(40, um.hotNewsList.size());
        assertNull(um.hotNewsList.get(0).runtimeData);
    }

    @Test
    public void recommendedAppsAndPushNewsReadBack() {
        // Nothing is stored yet, so both reads give null; after saving, two apps and three push
        // items come back.
        assertNull(um.getRecommendedApps());
        assertNull(um.getPushNewsList());
        um.saveRecommendedApps(new RecommendedApp[] { new RecommendedApp(), new RecommendedApp() });
        um.savePushNewsList(news(3));
        assertEquals(2, um.getRecommendedApps().length);
        assertEquals(3, um.getPushNewsList().size());
    }

    @Test
    public void deletedDocsAreTrimmedAndStored() throws Exception {
        // Up to 200 ids the list only grows; the next add trims it to the last 100 before
        // appending, so d100 leads and new sits at index 100.
        for (int i = 0; i < 200; i++) {
            um.addDeletedDoc("d" + i);
        }
        assertEquals(200, um.deletedDocList.size());
        um.addDeletedDoc("new");
        assertEquals(101, um.deletedDocList.size());
        assertEquals(Integer.valueOf("d100".hashCode()), um.deletedDocList.get(0));
        um.saveDeletedDocs();

        // loadDeletedDocs restores the trimmed list in the same order.
        um.deletedDocList = null;
        um.loadDeletedDocs();
        assertEquals(101, um.deletedDocList.size());
        assertEquals(Integer.valueOf("new".hashCode()), um.deletedDocList.get(100));
    }

    @Test
    public void cookieIsStoredOnlyWhenItChanges() throws Exception {
        // The first set stores the cookie and stamps last_login; the same value again leaves the
        // stamp at 1, a new value stamps it again, and a restart reads the last cookie.
        um.setCookie("c=1");
        assertEquals("c=1", um.getCookie());
        assertEquals("c=1", PrefsUtil.get("cookie").getString("cookie", null));
        assertTrue(PrefsUtil.get("cookie").getLong("last_login", 0) > 0);
        PrefsUtil.get("cookie").edit().putLong("last_login", 1L).commit();
        um.setCookie("c=1");
        assertEquals(1L, PrefsUtil.get("cookie").getLong("last_login", 0));
        um.setCookie("c=2");
        assertTrue(PrefsUtil.get("cookie").getLong("last_login", 0) > 1L);

        AppProcess.restart();
        assertEquals("c=2", UserManager.getInstance().getCookie());
    }

    @Test
    public void setAccountResetsTheSession() {
        // A key planted in session_state must be gone once setAccount runs, and setAccount(null)
        // falls back to a default account with userId -1.
        PrefsUtil.get("session_state").edit().putString("sid", "1").commit();
        Account acc = account(3);
        um.setAccount(acc);
        assertSame(acc, um.getAccount());
        assertTrue(PrefsUtil.get("session_state").getAll().isEmpty());
        um.setAccount(null);
        assertEquals(-1, um.getAccount().userId);
    }

    @Test
    public void clearAccountDeletesItsFilesAndStartsAfresh() throws Exception {
        // The profile image is made at the path getCachePath gives for profileUrl with type 0, so
        // clearAccount can be seen deleting it.
        Account acc = account(8);
        acc.profileUrl = "http://img/8";
        acc.saveAccount();
        um.setAccount(acc);
        File image = new File(StorageUtil.getCachePath(acc.profileUrl, 0));
        assertTrue(image.createNewFile());
        um.primaryDocs.add(doc("a"));
        um.bestNewsList = news(1);
        um.getUserData(8);
        PrefsUtil.putString("other", "x");
        PrefsUtil.get("state_cache").edit().putString("s", "x").commit();

        // clearAccount is expected to empty the lists, the app's own preferences file and
        // state_cache, replace the singleton and leave a default account stored.
        um.clearAccount();
        assertFalse(image.exists());
        assertTrue(um.primaryDocs.isEmpty());
        assertTrue(um.bestNewsList.isEmpty());
        assertTrue(um.userDataList.isEmpty());
        assertNull(PrefsUtil.getString("other"));
        assertTrue(PrefsUtil.get("state_cache").getAll().isEmpty());
        assertNotSame(um, UserManager.getInstance());
        assertEquals(-1, Account.loadFromPreferences().userId);
    }

    @Test
    public void visitedDocsSurviveARestartUntilOverflow() throws Exception {
        // A second mark of the same id replaces its data, and release(false) lets it survive a
        // restart.
        um.markVisited("v", "one");
        um.markVisited("v", "two");
        assertTrue(um.isVisited("v"));
        assertFalse(um.isVisited("w"));
        um.release(false);
        AppProcess.restart();
        um = UserManager.getInstance();
        assertEquals("two", um.visitedDocs.get("v").data);

        // After 600 more ids and a release v is still visited, but one more mark and release drop
        // it, and last is not found after the next restart.
        for (int i = 0; i < 600; i++) {
            um.markVisited("d" + i, null);
        }
        um.release(false);
        assertTrue(um.isVisited("v"));
        um.markVisited("last", null);
        um.release(false);
        assertFalse(um.isVisited("v"));
        AppProcess.restart();
        assertFalse(UserManager.getInstance().isVisited("last"));
    }

    @Test
    public void consumeChangedOnce() {
        // consumeChanged returns the flag and clears it, so a second call gives false.
        assertFalse(um.consumeChanged());
        um.changed = true;
        assertTrue(um.consumeChanged());
        assertFalse(um.consumeChanged());
    }
}
