package co.mellevel.lib.storage;

import android.content.Context;

import co.mellevel.lib.stat.util.AssetUtils;

import org.json.JSONObject;

/**
 * The "encryption_config" config: keys *_mandatory force the encryption of a cache file. Null
 * when no such config exists.
 */
public class EncryptionConfig {
    public static JSONObject load(Context context) {
        return AssetUtils.getConfig("encryption_config");
    }
}
