/*
 * Loads named JSON configs. A file under filesDir/remote_config wins and is read from disk on
 * every call; otherwise the bundled asset is used, which is cached in memory after its first good
 * read. The many public methods are aliases that route into getConfig, some parsing the text with
 * toJson. A context must reach appContext through init or a context-taking overload first, or
 * every lookup gives null.
 */
package co.mellevel.lib.stat.util;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a named JSON config: the remote copy kept in filesDir/remote_config/NAME when there is
 * one, else the bundled asset NAME (or NAME.json). Read failures give null.
 */
public class AssetUtils {
    private static Context appContext;
    private static final Map<String, String> assetCache = new ConcurrentHashMap<>();

    /**
     * Always replaces the stored context, unlike setContext, which only fills an empty one.
     */
    public static void init(Context context, int version) {
        appContext = context.getApplicationContext();
    }

    private static void setContext(Context context) {
        // Only the first non-null context sticks, so later calls here cannot replace one already
        // stored.
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /** Remote copy, else the bundled asset when useAsset is true. */
    public static String getConfig(String name, boolean useAsset) {
        String text = getRemoteText(name);
        // The asset is used only when the remote file is absent or unreadable; an empty remote
        // file yields "" and no fallback.
        return text == null && useAsset ? readAsset(name) : text;
    }

    public static String getConfig(Context context, String name, boolean useAsset) {
        setContext(context);
        return getConfig(name, useAsset);
    }

    public static String getJsonString(Context context, String name, boolean useAsset) {
        return getConfig(context, name, useAsset);
    }

    public static String loadConfig(Context context, String name, boolean useAsset) {
        return getConfig(context, name, useAsset);
    }

    public static String readJson(String name, boolean useAsset) {
        return getConfig(name, useAsset);
    }

    public static String getString(String name) {
        return getConfig(name, true);
    }

    public static JSONObject getConfig(String name) {
        return toJson(getConfig(name, true));
    }

    public static JSONObject getConfigJson(String name, boolean useAsset) {
        return toJson(getConfig(name, useAsset));
    }

    public static JSONObject getConfigJson(String name) {
        return getConfig(name);
    }

    public static JSONObject getJsonConfig(String name) {
        return getConfig(name);
    }

    public static JSONObject getJsonObject(String name) {
        return getConfig(name);
    }

    public static JSONObject loadJson(String name) {
        return getConfig(name);
    }

    public static JSONObject readJson(String name) {
        return getConfig(name);
    }

    public static JSONObject getRemoteConfig(String name) {
        return toJson(getRemoteText(name));
    }

    public static JSONObject getAssetConfig(String name) {
        return toJson(readAsset(name));
    }

    public static JSONObject readJsonAsset(String name) {
        return getAssetConfig(name);
    }

    /** True while neither the remote copy nor the asset has been read into memory yet. */
    public static boolean shouldLoadAsync(String name) {
        // Only checks that a remote file exists without reading it, so this is true just when the
        // asset is not cached and no remote file is present.
        return !assetCache.containsKey(name) && getRemoteFile(name) == null;
    }

    /** The bundled asset, read once and kept in memory. */
    public static String readAsset(String name) {
        if (TextUtils.isEmpty(name) || appContext == null) {
            return null;
        }
        String text = assetCache.get(name);
        if (text == null) {
            try {
                // Tries NAME, then NAME.json; text from either is cached under NAME, while a
                // failure is not cached and is retried next call.
                text = readStream(appContext.getAssets().open(name));
            } catch (Exception e) {
                try {
                    text = readStream(appContext.getAssets().open(name + ".json"));
                } catch (Exception ignore) {
                    return null;
                }
            }
            assetCache.put(name, text);
        }
        return text;
    }

    private static File getRemoteFile(String name) {
        if (TextUtils.isEmpty(name) || appContext == null) {
            return null;
        }
        // E.g. name "servers" resolves to filesDir/remote_config/servers; a directory of that name
        // does not count.
        File file = new File(new File(appContext.getFilesDir(), "remote_config"), name);
        return file.isFile() ? file : null;
    }

    private static String getRemoteText(String name) {
        File file = getRemoteFile(name);
        try {
            return file == null ? null : readStream(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject toJson(String text) {
        try {
            // Null or empty text and text that is not a JSON object both give null.
            return TextUtils.isEmpty(text) ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readStream(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Gathers all bytes before decoding as UTF-8, so a multibyte character split across
            // 4096-byte chunks still decodes correctly.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closes the stream even when reading fails, so callers hand over an open stream and
            // its ownership.
            in.close();
        }
    }
}
