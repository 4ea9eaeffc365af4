package com.velvovia.vpn.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.listener.EmptyVpnListener;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnTestSupport;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.storage.VpnCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the screen tests share: waiting for work the screens hand to background executors. */
final class Screens {
    private Screens() {
    }

    /** Tests run in one process: a user made VIP by an earlier test is dropped (no user, not VIP). */
    static void nonVipUser() {
        VpnCache.saveUser(RuntimeEnvironment.getApplication(), new VpnUser(), false);
        VpnCache.currentUser = null;
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, for up to 5 s. */
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Connects as home does and waits for this connect's onConnected (the engine stand-in is a process of its own
     * and may take a while on a busy machine); the service the agent starts is built as the system would.
     */
    static void connect(VpnAgent agent) throws InterruptedException {
        final boolean[] connected = new boolean[1];
        EmptyVpnListener listener = new EmptyVpnListener() {
            @Override
            public void onConnected(VpnServer server) {
                connected[0] = true;
            }
        };
        agent.addListener(listener);
        agent.connect(null);
        VpnTestSupport.startRequestedService();
        long end = System.currentTimeMillis() + 45000;
        while (!(connected[0] && agent.isConnected()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        agent.removeListener(listener);
        assertTrue("connected", connected[0] && agent.isConnected());
    }

    /** Lets background work and the main looper run for about half a second. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            waitFor(() -> true);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
