package co.mellevel.lib.storage;

import android.content.Context;

import co.mellevel.lib.model.VpnServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * File reads and writes of the SDK: text files, and server lists as serialized Java lists, plain
 * or encrypted with FileCipher.
 */
public class FileIo {

    public static String readText(String path, String charset) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), charset);
    }

    public static void writeText(String path, String text, String charset) throws IOException {
        Files.write(new File(path).toPath(), text.getBytes(charset));
    }

    private static byte[] toBytes(List<VpnServer> list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new ArrayList<>(list));
        out.close();
        return bytes.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static List<VpnServer> fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (List<VpnServer>) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the file is missing or is not a plain server list.
     */
    public static List<VpnServer> readList(String path) {
        try {
            return fromBytes(Files.readAllBytes(new File(path).toPath()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the file is missing or does not decrypt. With a plainPrefKey, a file that is still
     * a plain list is read as such and that pref is set to false, so it is next read plainly.
     */
    public static List<VpnServer> readListEncrypted(Context context, String path, String key, String plainPrefKey) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return null;
        }
        List<VpnServer> list = fromBytes(FileCipher.decrypt(context, data, key, null));
        if (list == null && plainPrefKey != null) {
            list = fromBytes(data);
            if (list != null) {
                VpnAppUtils.getPrefs(context).edit().putBoolean(plainPrefKey, false).apply();
            }
        }
        return list;
    }

    public static boolean writeList(String path, List<VpnServer> list) {
        try {
            Files.write(new File(path).toPath(), toBytes(list));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean writeListEncrypted(String path, List<VpnServer> list, String key) {
        try {
            byte[] data = FileCipher.encrypt(toBytes(list), key);
            if (data == null) {
                return false;
            }
            Files.write(new File(path).toPath(), data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
