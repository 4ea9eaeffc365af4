package co.mellevel.lib.stat.listener;

import android.content.Context;

/**
 * Told of every event StatAgent receives.
 */
public interface EventListener {
    void onEvent(Context context, String eventId);
}
