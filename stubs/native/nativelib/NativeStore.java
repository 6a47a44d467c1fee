/*
 * Part of the stand-in for the vendor native library libInfosecMSSL.so: its persistent key and
 * seed stores. Each store is a properties file in the app's files directory (keys
 * "<label>|<field>"), so it lasts as long as the app's data (fresh for each Robolectric test).
 * Shadows of other native classes keep their stores here under names of their own.
 */
package nativelib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;

public final class NativeStore {

    private NativeStore() {
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "native_" + name + ".properties");
    }

    public static synchronized Properties load(String name) {
        Properties store = new Properties();
        File file = file(name);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("native store " + name + " unreadable", e);
            }
        }
        return store;
    }

    public static synchronized void save(String name, Properties store) {
        try (OutputStream out = new FileOutputStream(file(name))) {
            store.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException("native store " + name + " not written", e);
        }
    }

    /** Removes every field of a label; false when it had none. */
    public static boolean removeLabel(Properties store, String label) {
        return store.keySet().removeIf(key -> ((String) key).startsWith(label + "|"));
    }
}
