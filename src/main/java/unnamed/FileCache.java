package unnamed;

/** The files cached at StorageUtil.getCachePath. */
public class FileCache {
    public static void clear() {
        StorageUtil.clearDir(StorageUtil.FILE_CACHE_DIR);
    }
}
