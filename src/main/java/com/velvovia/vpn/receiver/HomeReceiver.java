/*
 * One receiver for ACTION_CLOSE_SYSTEM_DIALOGS is shared by a static list of listeners, and each
 * listener is called when the broadcast's reason extra is homekey. The first addListener creates
 * and registers the receiver. When removeListener empties the list, the receiver is unregistered
 * and both statics are cleared, so the next add registers again from scratch. All state is static
 * and shared across the process.
 */
package com.velvovia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeReceiver extends BroadcastReceiver {
    private static List<HomeKeyListener> listeners;
    private static HomeReceiver instance;

    /**
     * Registration happens on the context of the first add, and that receiver can only be
     * unregistered through the same context. The contains check skips duplicates, so each listener
     * is called once for each home press.
     */
    public static void addListener(Context context, HomeKeyListener listener) {
        if (listeners == null) {
            listeners = Collections.synchronizedList(new ArrayList<>());
            instance = new HomeReceiver();
            context.registerReceiver(instance, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Context context, HomeKeyListener listener) {
        if (listeners == null) {
            return;
        }

        // Removing a listener that was never added leaves the list as it is.
        listeners.remove(listener);

        if (listeners.isEmpty()) {
            try {
                // Unregistering a receiver that this context does not hold throws
                // IllegalArgumentException. It is logged here so that the statics below are still
                // cleared.
                context.unregisterReceiver(instance);
            } catch (IllegalArgumentException e) {
                Crashlytics.logException(e);
            }
            instance = null;
            listeners = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String reason = null;
        try {
            // Reading extras can throw if the intent's bundle cannot be unpacked, so any failure
            // leaves reason null and the broadcast is ignored.
            reason = intent.getStringExtra("reason");
        } catch (Exception ignored) {
        }
        // Other reasons for closing system dialogs, such as the recent-apps key, do not reach the
        // listeners.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) && reason != null && reason.equals("homekey")) {
            notifyListeners();
        }
    }

    private void notifyListeners() {
        if (listeners == null) {
            return;
        }

        // A copy, so a listener may remove itself while it is told.
        for (HomeKeyListener listener : new ArrayList<>(listeners)) {
            listener.onHomeKeyPressed();
        }
    }

    public interface HomeKeyListener {
        void onHomeKeyPressed();
    }
}
