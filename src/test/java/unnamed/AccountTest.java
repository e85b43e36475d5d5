/*
 * Robolectric tests of Account that save and reload it through the hipu_account preferences file,
 * parse it from JSON, merge and remove third-party tokens, reset, copy and clone it, judge guest
 * status, print it, and wipe every store with clearAllState. Each test first restarts the app, so
 * UserManager is built afresh by HipuApplication.onCreate.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before
    public void start() throws Exception {
        // Drops the UserManager singleton and reruns onCreate, so the test sees state loaded from
        // the stored files.
        AppProcess.restart();
    }

    /**
     * Builds a token with only its source and access token set; its other fields keep their
     * defaults.
     */
    private static ThirdPartyToken token(int from, String access) {
        ThirdPartyToken t = new ThirdPartyToken();
        t.tokenFrom = from;
        t.accessToken = access;
        return t;
    }

    private static Account parse(String json) throws Exception {
        return Account.parseAccount(new JSONObject(json));
    }

    /**
     * Writes raw text under the key that loadFromPreferences reads, so the test can feed it older
     * formats or broken text.
     */
    private static void storeAccount(String value) {
        PrefsUtil.get("hipu_account").edit().putString("account", value).commit();
    }

    @Test
    public void saveAndLoadFollowVersionRules() throws Exception {
        // The input has no nickname or credits, so those stay null; freshuser true is expected to
        // leave finishedRoleSelect false, and the token's sid must survive the round trip.
        Account acc = parse("{\"userid\":7,\"username\":\"bob\",\"fontSize\":3,\"profile_url\":\"p\","
                + "\"token\":\"tk\",\"3rdUid\":\"u\",\"3rdExpire\":\"e\",\"3rdPartyExtra\":\"x\","
                + "\"accountType\":1,\"3rdPartyType\":6,\"freshuser\":true,\"wemedia\":true,"
                + "\"tokens\":[{\"token_from\":6,\"access_token\":\"a\",\"sid\":\"s\"}]}");
        acc.saveAccount();
        Account back = Account.loadFromPreferences();
        // toString prints the fields listed in toStringNamesEachField, so equal strings mean those
        // fields survived the save and the load.
        assertEquals(acc.toString(), back.toString());
        assertNull(back.nickname);
        assertNull(back.credits);
        assertFalse(back.finishedRoleSelect);
        assertTrue(back.isWemedia());
        assertEquals("s", back.getThirdPartyToken(6).sid);

        // A stored form with version 1 loads finishSelectedRole false as finishedRoleSelect true
        // and keeps the third-party type 8.
        storeAccount("{\"version\":1,\"finishSelectedRole\":false,\"accountType\":2,\"3rdPartyType\":8,\"username\":\"a\"}");
        back = Account.loadFromPreferences();
        assertTrue(back.finishedRoleSelect);
        assertEquals(8, back.thirdPartyType);
        // Without a version key the version reads 0, and the stored 3rdPartyType is not taken,
        // giving 0.
        storeAccount("{\"accountType\":2,\"3rdPartyType\":8,\"username\":\"a\"}");
        back = Account.loadFromPreferences();
        assertEquals(0, back.version);
        assertEquals(0, back.thirdPartyType);

        // After clearPreferences the account key is gone, and loading gives the default account
        // with userId -1.
        Account.clearPreferences();
        assertEquals(-1, Account.loadFromPreferences().userId);
        assertFalse(PrefsUtil.get("hipu_account").contains("account"));
        // Unparsable text is expected to load as the default account, and the stored value is then
        // replaced by JSON whose userid is -1.
        storeAccount("{broken");
        assertEquals(-1, Account.loadFromPreferences().userId);
        String stored = PrefsUtil.get("hipu_account").getString("account", null);
        assertEquals(-1, new JSONObject(stored).getInt("userid"));
    }

    @Test
    public void parseAccountReadsTypesPrefixesAndCookie() throws Exception {
        // A usertype of guest gives accountType 0 whatever the accountType key says.
        assertEquals(0, parse("{\"usertype\":\"guest\",\"accountType\":1,\"username\":\"a\"}").accountType);
        // Each row is a username, then the accountType and thirdPartyType expected for usertype
        // login; the prefix before the underscore picks the types, and a name with no known prefix
        // gets thirdPartyType -1.
        String[][] cases = { { "WEIBO_1", "2", "0" }, { "XIAOMI_1", "2", "6" }, { "WECHAT_1", "2", "8" }, { "plain", "1", "-1" } };
        for (String[] c : cases) {
            Account acc = parse("{\"usertype\":\"login\",\"username\":\"" + c[0] + "\"}");
            assertEquals(c[0], Integer.parseInt(c[1]), acc.accountType);
            assertEquals(c[0], Integer.parseInt(c[2]), acc.thirdPartyType);
            assertFalse(acc.isWemedia());
            // No freshuser key is given, so role selection counts as finished.
            assertTrue(acc.finishedRoleSelect);
        }
        // The wemedia usertype makes the account wemedia unless a wemedia key of false overrides
        // it.
        assertTrue(parse("{\"usertype\":\"wemedia\",\"username\":\"WECHAT_1\"}").isWemedia());
        assertFalse(parse("{\"usertype\":\"wemedia\",\"username\":\"a\",\"wemedia\":false}").isWemedia());
        // A name with the HG_ prefix parses as accountType 0 unless a 3rdUid is present, in which
        // case the given type 2 stands.
        assertEquals(0, parse("{\"accountType\":2,\"username\":\"HG_1\"}").accountType);
        assertEquals(2, parse("{\"accountType\":2,\"username\":\"HG_1\",\"3rdUid\":\"u\"}").accountType);
        assertFalse(parse("{\"freshuser\":true}").finishedRoleSelect);

        // Two tokens share token_from 1 and merge into one entry holding the later access token y,
        // leaving two tokens; the cookie key is handed to UserManager and also stored in the
        // cookie preferences file.
        Account acc = parse("{\"username\":\"a\",\"tokens\":[{\"token_from\":1,\"access_token\":\"x\"},"
                + "{\"token_from\":1,\"access_token\":\"y\"},{\"token_from\":2,\"access_token\":\"z\"}],\"cookie\":\"c=1\"}");
        assertEquals(2, acc.getThirdPartyTokens().size());
        assertEquals("y", acc.getThirdPartyToken(1).accessToken);
        assertEquals("c=1", UserManager.getInstance().getCookie());
        assertEquals("c=1", PrefsUtil.get("cookie").getString("cookie", null));
    }

    @Test
    public void tokensMergeFindAndRemove() {
        // Adding a token whose source is already held copies the new access token into the token
        // already held instead of adding a second entry, and null is ignored.
        Account acc = new Account();
        ThirdPartyToken first = token(1, "a");
        acc.addThirdPartyToken(first);
        acc.addThirdPartyToken(token(1, "b"));
        acc.addThirdPartyToken(null);
        assertEquals(1, acc.getThirdPartyTokens().size());
        assertSame(first, acc.getThirdPartyToken(1));
        assertEquals("b", first.accessToken);
        assertTrue(acc.hasThirdPartyToken(1));
        assertFalse(acc.hasThirdPartyToken(2));
        assertNull(acc.getThirdPartyToken(2));

        // setThirdPartyTokens refills the same list object, so the earlier reference sees the
        // change; after one removal of source 2, two entries remain and source 2 still resolves to
        // d.
        List<ThirdPartyToken> live = acc.getThirdPartyTokens();
        acc.setThirdPartyTokens(Arrays.asList(token(2, "c"), token(2, "d"), token(3, "e")));
        assertSame(live, acc.getThirdPartyTokens());
        acc.removeThirdPartyToken(2);
        assertEquals(2, live.size());
        assertEquals("d", acc.getThirdPartyToken(2).accessToken);
    }

    @Test
    public void resetAccountSavesDefaultsAndKeepsTokens() {
        // resetAccount is expected to put these fields back to their defaults and save, while
        // version and tokens survive both in memory and in the stored copy.
        Account acc = new Account();
        acc.userId = 5;
        acc.userName = "bob";
        acc.accountType = 1;
        acc.version = 3;
        acc.finishedRoleSelect = true;
        acc.addThirdPartyToken(token(1, "a"));
        acc.resetAccount();
        assertEquals(-1, acc.userId);
        assertNull(acc.userName);
        assertEquals(0, acc.accountType);
        assertFalse(acc.finishedRoleSelect);
        assertEquals(3, acc.version);
        assertTrue(acc.hasThirdPartyToken(1));
        Account back = Account.loadFromPreferences();
        assertEquals(-1, back.userId);
        assertTrue(back.hasThirdPartyToken(1));
    }

    @Test
    public void copyAndCloneCopyAllButVersion() throws Exception {
        // version is set to 5 in memory, yet copyAccount and clone both come back with version 2,
        // so each copy is set back to 5 before the rest is compared.
        Account acc = parse("{\"userid\":7,\"username\":\"bob\",\"nickname\":\"B\",\"credits\":\"9\",\"fontSize\":3,"
                + "\"profile_url\":\"p\",\"token\":\"tk\",\"3rdUid\":\"u\",\"3rdExpire\":\"e\",\"3rdPartyExtra\":\"x\","
                + "\"accountType\":1,\"3rdPartyType\":6,\"wemedia\":true,\"tokens\":[{\"token_from\":6}]}");
        acc.version = 5;
        for (Account copy : new Account[] { acc.copyAccount(), (Account) acc.clone() }) {
            assertEquals(2, copy.version);
            copy.version = 5;
            assertEquals(acc.toString(), copy.toString());
            // The copy gets its own token list but shares the token objects themselves.
            assertNotSame(acc.getThirdPartyTokens(), copy.getThirdPartyTokens());
            assertSame(acc.getThirdPartyToken(6), copy.getThirdPartyToken(6));
        }
    }

    @Test
    public void isGuestByTypeOrName() {
        // accountType 1 counts as guest with no name, an empty name or the HG_ prefix in either
        // case; a normal name makes it a member, and accountType 0 is a guest whatever the name.
        Account acc = new Account();
        acc.accountType = 1;
        assertTrue(acc.isGuest());
        for (String name : new String[] { "", "HG_1", "hg_1" }) {
            acc.userName = name;
            assertTrue(name, acc.isGuest());
        }
        acc.userName = "bob";
        assertFalse(acc.isGuest());
        acc.accountType = 0;
        assertTrue(acc.isGuest());
    }

    @Test
    public void toStringNamesEachField() throws Exception {
        // With no freshuser key finishedRoleSelect prints true, fontsize prints 1 though none was
        // given, and each key must appear spelled exactly as listed.
        String s = parse("{\"userid\":7,\"username\":\"bob\",\"3rdPartyType\":6,\"wemedia\":true}").toString();
        for (String part : new String[] { "version=2", "userid=7", "username=bob", "nickname=null", "credits=null",
                "fontsize=1", "prifleImage=null", "accountType=0", "3rdUid=null", "3rdToken=null", "3rdExpire=null",
                "3rdPartType=6", "3rdExtraInfo=null", "finishedRoleSelect=true", "wemediaAccount=true" }) {
            assertTrue(part, s.contains(part));
        }
    }

    @Test
    public void clearAllStateEmptiesEveryStore() throws Exception {
        // Fills the in-memory lists, the push count, every preference store and a cached file, so
        // clearAllState can be seen emptying all of them.
        UserManager um = UserManager.getInstance();
        um.primaryDocs.add(new Doc());
        um.getUserData(3);
        um.pushNewCount = 4;
        String[] stores = { "local_data", "local_data_saved", "visit_record_1", "visit_record_10", "activity_record",
                "message_cache", "push_state" };
        for (String store : stores) {
            PrefsUtil.get(store).edit().putLong("k", 0L).commit();
        }
        // getCachePath makes the folder, so createNewFile succeeds and the file lies in the folder
        // that FileCache clears.
        File cached = new File(StorageUtil.getCachePath("http://img", 0));
        assertTrue(cached.createNewFile());

        Account.clearAllState();
        assertTrue(um.primaryDocs.isEmpty());
        for (String store : stores) {
            assertTrue(store, PrefsUtil.get(store).getAll().isEmpty());
        }
        assertFalse(cached.exists());
        assertTrue(um.userDataList.isEmpty());
        assertEquals(0, um.pushNewCount);

        // Saving and then calling clearPreferences must leave the account file with no keys at
        // all.
        new Account().saveAccount();
        Account.clearPreferences();
        assertTrue(PrefsUtil.get("hipu_account").getAll().isEmpty());
    }
}
