/*
 * Holds the update offer parsed from JSON. parse needs all eight keys with the right types. A
 * missing or mistyped key throws JSONException, which is printed and turns the result into null,
 * and null input also yields null.
 */
package app.update;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateConfig {

    /**
     * These defaults matter only for instances built outside parse, since parse never returns a
     * partly filled config.
     */
    public boolean enabled = false;
    public int versionCode = -1;
    public String title;
    public String description;
    public int intervalHours;
    public String gpUrl;

    public static UpdateConfig parse(JSONObject object) {
        if (object == null) {
            return null;
        }
        UpdateConfig config = new UpdateConfig();
        try {
            config.enabled = object.getBoolean("enable");
            config.versionCode = object.getInt("version_code");
            // version_name and shows_daily are read only to enforce their presence and type; their
            // values are discarded.
            object.getString("version_name");
            config.title = object.getString("title");
            config.description = object.getString("description");
            object.getInt("shows_daily");
            config.intervalHours = object.getInt("interval_hours");
            config.gpUrl = object.getString("gp_url");
            return config;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
