package co.mellevel.lib.stat;

import android.content.Context;
import android.os.Bundle;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.flurry.android.FlurryAgent;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An event kept while no analytics session is active (table "stat_cache"); eventValue holds its
 * parameters as a JSON object, or null when it has none.
 */
@Entity(tableName = "stat_cache")
public class StatCacheEntity {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public long id;

    @ColumnInfo(name = "event_id")
    public String eventId;

    @ColumnInfo(name = "event_value")
    public String eventValue;

    public void setParams(Map<String, String> params) {
        eventValue = params == null ? null : new JSONObject(params).toString();
    }

    Map<String, String> getParams() {
        if (eventValue == null) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject json = new JSONObject(eventValue);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } catch (Exception ignore) {
        }
        return params;
    }

    /** Sends the event to Flurry and Firebase, as StatAgent does while a session is active. */
    public void report(Context context) {
        Map<String, String> params = getParams();
        Bundle bundle = null;
        if (params == null) {
            FlurryAgent.logEvent(eventId);
        } else {
            FlurryAgent.logEvent(eventId, params);
            bundle = new Bundle();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        FirebaseApp.initializeApp(context.getApplicationContext());
        FirebaseAnalytics.getInstance(context).logEvent(eventId, bundle);
    }
}
