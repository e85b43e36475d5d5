package unnamed;

import com.yidian.guangzhou.HipuApplication;

import java.lang.reflect.Field;

/** Starts the app again as a new process does: no UserManager yet, then HipuApplication.onCreate. */
final class AppProcess {
    static void restart() throws Exception {
        Field instance = UserManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        HipuApplication.getInstance().onCreate();
    }
}
