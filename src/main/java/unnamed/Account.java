/*
 * Models the signed-in user and stores it as one JSON string under the key account in a private
 * preferences file. saveAccount writes the fields, and loadFromPreferences reads them back through
 * parseAccount, then applies fixes based on the stored version. parseAccount also accepts records
 * carrying a usertype string, which overrides the stored account type. Third-party credentials
 * live in a list that addThirdPartyToken keeps to one entry per tokenFrom value, saved as a tokens
 * array. Parsing has a side effect: a non-empty cookie field is pushed into the UserManager
 * singleton.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.yidian.guangzhou.HipuApplication;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user account class representing account details.
 *
 */
public class Account {
    private static final String   tag                     = Account.class.getSimpleName();
    /** Account type: 0 guest, 1 normal, 2: third part */
    public int                    accountType             = 0;

    /**
     * Format version of the record. New objects start at 2, while loadFromPreferences reads a
     * stored value with default 0 and uses it to decide how finishSelectedRole and thirdPartyType
     * are restored.
     */
    public int                    version                 = 2;

    /** User's identification */
    public int                    userId                  = -1;
    /** User's account name */
    public String                 userName                = null;
    /** User's display name */
    public String                 nickname                = null;
    /** user's Credits */
    public String                 credits                 = null;
    /** Font size */
    public int                    fontSize                = 1;
    /** User's profile Url */
    public String                 profileUrl              = null;
    public String                 token                   = null;
    /** Third party user id, may not exist */
    public String                 thirdPartyUid           = null;
    /** Expire time of third party, may not exist */
    public String                 thirdPartyExpire        = null;
    /** Extra info for third party */
    public String                 thirdPartyExtra         = null;
    /** Type of third party account */
    public int                    thirdPartyType          = -1;
    /** True if role selection is finished */
    public boolean                finishedRoleSelect      = false;
    /** True for a wemedia account */
    private boolean               wemedia                 = false;

    /**
     * copyAccount copies this list but not the token objects in it, so an in-place update made by
     * addThirdPartyToken shows in both the copy and the source.
     */
    private List<ThirdPartyToken> thirdPartyTokens        = new LinkedList<ThirdPartyToken>();

    /**
     * Returns a field-by-field copy made by copyAccount rather than calling Object.clone.
     */
    public Object clone() {
        return copyAccount();
    }

    public Account() {
        this.userId = -1;
        this.fontSize = 1;
    }

    /**
     * Returns a default Account (userId -1, type 0) when nothing is stored. It does the same when
     * the stored text is not valid JSON, which makes the JSONObject constructor throw; in that
     * case the default is saved over the bad record so the next load succeeds.
     */
    public static Account loadFromPreferences() {
        Account acc = null;
        SharedPreferences pref = HipuApplication.getInstance().getApplicationContext()
                .getSharedPreferences("hipu_account", Context.MODE_PRIVATE);

        String accountJson = pref.getString("account", null);
        if (accountJson != null && accountJson.length() >= 1) {
            try {
                JSONObject json = new JSONObject(accountJson);
                acc = parseAccount(json);
                // Read here because parseAccount ignores the version key; a record without it
                // counts as version 0.
                acc.version = JsonUtil.getInt(json, "version", 0);
                // Version 2 and later store finishSelectedRole explicitly, while records of
                // version 0 or 1 are taken as finished. Either way this overwrites the
                // freshuser-based value that parseAccount set.
                if (acc.version > 1) {
                    acc.finishedRoleSelect = JsonUtil.getBoolean(json, "finishSelectedRole", false);
                } else {
                    acc.finishedRoleSelect = true;
                }
                // For version 0 third-party accounts, thirdPartyType is forced to 0 regardless of
                // what parseAccount read.
                if (acc.version == 0 && acc.accountType == 2) {
                    acc.thirdPartyType = 0;
                }

            } catch (Exception ex) {
                LogUtil.warn(tag, "Read account info from shared preference failed");
                acc = new Account();
                acc.saveAccount();
            }
        } else {
            acc = new Account();
        }

        return acc;
    }

    /**
     * Never throws. Any exception ends parsing, and the account is returned with the fields filled
     * so far while the rest keep constructor defaults. Records written by saveAccount take the
     * else-if branch below, because they carry no usertype key.
     */
    public static Account parseAccount(JSONObject json) {
        Account acc = new Account();

        try {
            acc.userId = JsonUtil.getInt(json, "userid", -1);
            acc.userName = JsonUtil.getString(json, "username");
            acc.nickname = JsonUtil.getString(json, "nickname");
            acc.credits = JsonUtil.getString(json, "credits");
            acc.fontSize = JsonUtil.getInt(json, "fontSize", 1);
            acc.profileUrl = JsonUtil.getString(json, "profile_url");
            acc.token = JsonUtil.getString(json, "token");
            acc.thirdPartyUid = JsonUtil.getString(json, "3rdUid");

            // When usertype is present it wins over accountType. Example: usertype login with
            // username HG_42 matches none of the three prefixes and gives accountType 1, though
            // isGuest still reports true for that name.
            String accType = JsonUtil.getString(json, "usertype");
            acc.accountType = JsonUtil.getInt(json, "accountType", 0);
            acc.thirdPartyType = JsonUtil.getInt(json, "3rdPartyType", -1);
            acc.thirdPartyExpire = JsonUtil.getString(json, "3rdExpire");
            acc.thirdPartyExtra = JsonUtil.getString(json, "3rdPartyExtra");
            // Stored JSON has no freshuser key, so this yields true; loadFromPreferences then
            // overwrites it.
            acc.finishedRoleSelect = !JsonUtil.getBoolean(json, "freshuser", false);
            if (!TextUtils.isEmpty(accType)) {
                if (accType.equalsIgnoreCase("guest")) {
                    acc.accountType = 0;
                } else if (accType.equalsIgnoreCase("login") || accType.equalsIgnoreCase("wemedia")) {
                    // Each of the three username prefixes marks a third-party login (accountType
                    // 2) and fixes thirdPartyType to 0, 6 or 8. Any other name gives a normal
                    // account (1).
                    if (acc.userName.startsWith("WEIBO_")) {
                        acc.accountType = 2;
                        acc.thirdPartyType = 0;
                    } else if (acc.userName.startsWith("XIAOMI_")) {
                        acc.accountType = 2;
                        acc.thirdPartyType = 6;
                    } else if (acc.userName.startsWith("WECHAT_")) {
                        acc.accountType = 2;
                        acc.thirdPartyType = 8;
                    } else {
                        acc.accountType = 1;
                    }
                }

                // Checked separately, so a wemedia login gets both the type mapping above and the
                // flag.
                if (accType.equalsIgnoreCase("wemedia")) {
                    acc.wemedia = true;
                }
            } else if (acc.accountType == 2) {
                // Without usertype, an accountType 2 record is downgraded to guest when the name
                // has the HG_ prefix and there is no third-party uid.
                if (acc.userName.startsWith("HG_") && TextUtils.isEmpty(acc.thirdPartyUid)) {
                    acc.accountType = 0;
                }
            }
            // Runs after the usertype handling, so an explicit wemedia key overrides the flag set
            // from usertype wemedia.
            if (json.has("wemedia")) {
                acc.wemedia = json.optBoolean("wemedia");
            }
            if (json.has("tokens")) {
                JSONArray tokens = json.getJSONArray("tokens");
                for (int i = 0; i < tokens.length(); i++) {
                    // Each element goes through addThirdPartyToken, so a later element with the
                    // same token_from overwrites an earlier one instead of adding a second entry.
                    parseThirdPartyToken(tokens.getJSONObject(i), acc);
                }
            }
            String cookie = JsonUtil.getString(json, "cookie");

            // Only a non-empty value that differs from the current cookie is pushed; setCookie
            // then saves it to the cookie preferences.
            if (!TextUtils.isEmpty(cookie) && !cookie.equals(UserManager.getInstance().getCookie())) {
                UserManager.getInstance().setCookie(cookie);
            }
        } catch (Exception e) {
            LogUtil.error(tag, "read data from account failed");
        }

        return acc;
    }

    /**
     * If reading fails, the error is logged and this token is skipped, without stopping the
     * caller's loop over the array.
     */
    private static void parseThirdPartyToken(JSONObject json, Account acc) {
        ThirdPartyToken token = new ThirdPartyToken();
        try {
            token.sid = JsonUtil.getString(json, "sid");
            token.tokenFrom = JsonUtil.getInt(json, "token_from", -1);
            token.accessToken = JsonUtil.getString(json, "access_token");
            token.expiresIn = JsonUtil.getString(json, "expires_in");
            token.userName = JsonUtil.getString(json, "username");
            acc.addThirdPartyToken(token);
        } catch (Exception e) {
            LogUtil.error(tag, "read third party token from json object failed");
        }
    }

    /**
     * Clearing the whole file means the next loadFromPreferences finds no account key and returns
     * a default account; commit writes synchronously.
     */
    public static void clearPreferences() {
        SharedPreferences pref = HipuApplication.getInstance().getApplicationContext().getSharedPreferences("hipu_account",
                Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    /** Clear all State data */
    public static void clearAllState() {
        // clear all article contents
        if (UserManager.getInstance().primaryDocs != null) {
            UserManager.getInstance().primaryDocs.clear();
        }

        // Shared article documents are emptied first, then the static stores for local data, visit
        // and activity records, messages, push state, file caches and saved local data.
        LocalDataStore.clear();

        VisitRecord.clear(0L, 1);
        VisitRecord.clear(0L, 10);

        ActivityRecord.clear();
        MessageCache.clear();
        PushManager.getInstance().clear();
        FileCache.clear();
        LocalDataStore.clearSaved();
        HipuApplication.getInstance().clearCache();
    }

    /** Reset the account */
    public void resetAccount() {
        // Every profile field goes back to its constructor default and the result is saved.
        // version and thirdPartyTokens are left as they are, so stored tokens survive the reset.
        userId = -1;
        userName = null;
        nickname = null;
        credits = null;
        fontSize = 1;
        accountType = 0;
        profileUrl = null;
        token = null;
        thirdPartyUid = null;
        thirdPartyExpire = null;
        thirdPartyExtra = null;
        thirdPartyType = -1;
        finishedRoleSelect = false;
        wemedia = false;
        saveAccount();
    }

    /** Copy content of current account into another object */
    public Account copyAccount() {
        Account acc = new Account();
        acc.userId = userId;
        acc.userName = userName;
        acc.nickname = nickname;
        acc.credits = credits;
        acc.thirdPartyExpire = thirdPartyExpire;
        acc.token = token;
        acc.thirdPartyUid = thirdPartyUid;
        // A new list is filled with the same token objects, not copies of them.
        acc.thirdPartyTokens.addAll(thirdPartyTokens);
        acc.fontSize = fontSize;
        acc.accountType = accountType;
        acc.profileUrl = profileUrl;
        acc.thirdPartyType = thirdPartyType;
        acc.thirdPartyExtra = thirdPartyExtra;
        acc.finishedRoleSelect = finishedRoleSelect;
        acc.wemedia = wemedia;
        return acc;
    }

    public String toString() {
        String ans = "version=" + version;
        ans += "\nuserid=" + userId;
        ans += "\n username=" + userName;
        ans += "\n nickname=" + nickname;
        ans += "\n credits=" + credits;
        ans += "\n fontsize=" + fontSize;
        ans += "\n prifleImage=" + profileUrl;
        ans += "\n accountType=" + accountType;
        ans += "\n 3rdUid=" + thirdPartyUid;
        ans += "\n 3rdToken=" + token;
        ans += "\n 3rdExpire=" + thirdPartyExpire;
        ans += "\n 3rdPartType=" + thirdPartyType;
        ans += "\n 3rdExtraInfo=" + thirdPartyExtra;
        ans += "\n finishedRoleSelect=" + finishedRoleSelect;
        ans += "\n wemediaAccount=" + wemedia;
        return ans;
    }

    /**
     * Updates every existing entry with the same tokenFrom in place, copying sid, accessToken,
     * expiresIn and userName. The given object is appended only when no entry matches. Example:
     * adding a tokenFrom 3 token to a list that already holds one keeps the size at 1. Null is
     * ignored, and changes stay in memory until saveAccount.
     */
    public void addThirdPartyToken(ThirdPartyToken token) {
        if (token != null) {
            boolean replace = false;
            for (ThirdPartyToken t : this.thirdPartyTokens) {
                if (t.tokenFrom == token.tokenFrom) {
                    replace = true;
                    t.accessToken = token.accessToken;
                    t.expiresIn = token.expiresIn;
                    t.sid = token.sid;
                    t.userName = token.userName;
                }
            }
            if (!replace) {
                this.thirdPartyTokens.add(token);
            }
        }
    }

    /**
     * Removes only the first entry with this tokenFrom and returns at once; nothing changes if
     * none matches.
     */
    public void removeThirdPartyToken(int tokenFrom) {
        if (this.thirdPartyTokens != null) {
            for (int i = 0; i < this.thirdPartyTokens.size(); i++) {
                if (this.thirdPartyTokens.get(i).tokenFrom == tokenFrom) {
                    this.thirdPartyTokens.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Returns the stored object itself, so changing it changes the account. Returns null when no
     * entry has this tokenFrom.
     */
    public ThirdPartyToken getThirdPartyToken(int type) {
        if (this.thirdPartyTokens != null) {
            for (ThirdPartyToken t : this.thirdPartyTokens) {
                if (t.tokenFrom == type) {
                    return t;
                }
            }
        }
        return null;
    }

    public boolean hasThirdPartyToken(int type) {
        if (this.thirdPartyTokens != null) {
            for (ThirdPartyToken t : this.thirdPartyTokens) {
                if (t.tokenFrom == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes synchronously with commit, using the keys that loadFromPreferences and parseAccount
     * read back. The tokens array is left out when the list is empty, which parseAccount treats as
     * no tokens.
     */
    public void saveAccount() {
        SharedPreferences pref = HipuApplication.getInstance().getApplicationContext()
                .getSharedPreferences("hipu_account", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        JSONObject json = new JSONObject();
        // If building the JSON fails, accountJson stays null and null is written.
        // loadFromPreferences then returns a default account.
        String accountJson = null;
        try {
            json.put("version", version);
            json.put("userid", userId);
            json.put("username", userName);
            json.put("nickname", nickname);
            json.put("credits", credits);
            json.put("fontSize", fontSize);
            json.put("finishSelectedRole", finishedRoleSelect);
            json.put("profile_url", profileUrl);
            json.put("token", token);
            json.put("3rdUid", thirdPartyUid);
            json.put("accountType", accountType);
            json.put("wemedia", wemedia);
            json.put("3rdExpire", thirdPartyExpire);
            json.put("3rdPartyType", thirdPartyType);
            json.put("3rdPartyExtra", thirdPartyExtra);
            if (this.thirdPartyTokens.size() > 0) {
                JSONArray array = new JSONArray();
                for (ThirdPartyToken t : this.thirdPartyTokens) {
                    JSONObject token = new JSONObject();
                    token.put("sid", t.sid);
                    token.put("access_token", t.accessToken);
                    token.put("expires_in", t.expiresIn);
                    token.put("token_from", t.tokenFrom);
                    token.put("username", t.userName);
                    array.put(token);
                }
                json.put("tokens", array);
            }
            accountJson = json.toString();
            LogUtil.debug(tag, "account json generated");
        } catch (Exception e) {
            LogUtil.warn(tag, "generate account json object failed.");
        }
        editor.putString("account", accountJson);
        editor.commit();
    }

    /**
     * Return true if the current account is a guest type account The current account is regarded as a guest account either of types following: 1. account type is 0 2.
     * account name is empty 3. account name starts with "HG_" or "hg_"
     * */
    public boolean isGuest() {
        // The empty check comes before the prefix checks, so a null userName returns true without
        // reaching startsWith.
        return accountType == 0 || TextUtils.isEmpty(userName) || userName.startsWith("HG_") || userName.startsWith("hg_");
    }

    /**
     * Returns the live list, not a copy. A caller that changes it changes this account and what
     * saveAccount writes next.
     */
    public List<ThirdPartyToken> getThirdPartyTokens() {
        return thirdPartyTokens;
    }

    /**
     * Clears the existing list and then adds the given elements, so passing this account's own
     * list from getThirdPartyTokens leaves it empty. tokens must not be null. Unlike
     * addThirdPartyToken, this does not merge entries that share a tokenFrom.
     */
    public void setThirdPartyTokens(List<ThirdPartyToken> tokens) {
        thirdPartyTokens.clear();
        thirdPartyTokens.addAll(tokens);
    }

    public boolean isWemedia() {
        return wemedia;
    }
}
