package unnamed;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Java serialization of objects to files. */
public class SerializeUtil {
    private static final String tag = SerializeUtil.class.getSimpleName();

    public static void saveObject(Object obj, String path) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(obj);
        } catch (Exception e) {
            LogUtil.warn(tag, "save object to " + path + " failed");
        }
    }

    /** The stored object, or null when the file is missing or unreadable. */
    public static Object loadObject(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
