package com.yidian.guangzhou;

import android.app.Application;

import unnamed.UserManager;

/**
 * The app's Application, named in the manifest. onCreate starts the user state.
 */
public class HipuApplication extends Application {
    private static HipuApplication instance = null;

    public static HipuApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        UserManager.getInstance().initData();
    }

    /** Clears the user state's cache; Account.clearAllState calls it last. */
    public void clearCache() {
        UserManager.getInstance().clearCache();
    }
}
