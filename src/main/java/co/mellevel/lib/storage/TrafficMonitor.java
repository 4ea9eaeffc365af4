/*
 * Holds the running receive and send totals for the whole process, plus how much each grew since
 * the previous update, and pushes them to registered listeners. Every method is synchronized on
 * the class.
 */
package co.mellevel.lib.storage;

import java.util.Vector;

public class TrafficMonitor {
    /**
     * Index 0 and 1 hold the last rx and tx totals; index 2 and 3 hold the deltas from the last
     * update.
     */
    private static long[] trafficTotals = new long[]{0, 0, 0, 0};
    private static Vector<TrafficListener> listeners = new Vector<>();

    public static synchronized void addListener(TrafficListener listener) {
        if (!listeners.contains(listener)) {
            // A new listener gets the current values at once; a listener that is already
            // registered is ignored.
            listener.onTrafficChanged(trafficTotals[0], trafficTotals[1], trafficTotals[2], trafficTotals[3]);
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(TrafficListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void updateTraffic(long rx, long tx) {
        long lastRx = trafficTotals[0];
        long lastTx = trafficTotals[1];
        // A negative delta is clamped to zero, for example previous 1000 and new 400 give 0.
        trafficTotals[2] = Math.max(0, rx - lastRx);
        trafficTotals[3] = Math.max(0, tx - lastTx);
        trafficTotals[0] = rx;
        trafficTotals[1] = tx;

        for (TrafficListener listener : listeners) {
            listener.onTrafficChanged(rx, tx, trafficTotals[2], trafficTotals[3]);
        }
    }

    public interface TrafficListener {
        void onTrafficChanged(long totalRx, long totalTx, long netRx, long netTx);
    }
}
