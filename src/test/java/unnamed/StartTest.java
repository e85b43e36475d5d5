/*
 * Checks that a fresh start reads back what the previous run stored. With no saved account,
 * UserManager holds the default account with userId -1; after release(false), saveAccount and
 * setCookie, a restart must restore the account, the cookie and the three push fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yidian.guangzhou.HipuApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void start() throws Exception {
        AppProcess.restart();
    }

    @Test
    public void startLoadsStoredStateOrDefaults() throws Exception {
        // Robolectric creates the app's own Application class, and its onCreate is what sets
        // HipuApplication.getInstance.
        assertTrue(RuntimeEnvironment.getApplication() instanceof HipuApplication);
        UserManager um = UserManager.getInstance();
        assertEquals(-1, um.getAccount().userId);

        um.pushNewCount = 3;
        um.lastPushNews = "news";
        um.hasNewPush = true;
        // release(false) is expected to write the push fields that the next start reads back.
        um.release(false);
        Account acc = new Account();
        acc.userId = 42;
        acc.userName = "reader";
        acc.saveAccount();
        um.setCookie("JSESSIONID=1");

        AppProcess.restart();
        um = UserManager.getInstance();
        assertEquals(42, um.getAccount().userId);
        assertEquals("reader", um.getAccount().userName);
        assertEquals("JSESSIONID=1", um.getCookie());
        assertEquals(3, um.pushNewCount);
        assertEquals("news", um.lastPushNews);
        assertTrue(um.hasNewPush);
    }
}
