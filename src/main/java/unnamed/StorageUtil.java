package unnamed;

import com.yidian.guangzhou.HipuApplication;

import java.io.File;

/** Paths of the app's files and cache. */
public class StorageUtil {
    /** The folder of the cache dir that holds the files placed by getCachePath. */
    static final String FILE_CACHE_DIR = "files";

    public static String getUserDir() {
        return HipuApplication.getInstance().getFilesDir().getPath();
    }

    /** The path of the cached file of this url and type; its folder is made when missing. */
    public static String getCachePath(String url, int type) {
        File dir = new File(HipuApplication.getInstance().getCacheDir(), FILE_CACHE_DIR);
        dir.mkdirs();
        return new File(dir, type + "_" + Integer.toHexString(url.hashCode())).getPath();
    }

    /** Deletes the files of the folder name under the cache dir. */
    public static void clearDir(String name) {
        File[] files = new File(HipuApplication.getInstance().getCacheDir(), name).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
