package co.mellevel.lib.stat.util;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * Gson parsing that gives null for empty or malformed input.
 */
public class JsonHelper {
    private static final Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
