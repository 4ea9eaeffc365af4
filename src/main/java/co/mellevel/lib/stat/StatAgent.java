/*
 * Reports analytics events to Flurry and Firebase while a session is active, and otherwise holds
 * them back for later. Session state lives in sessionEndTime: 0 means in the foreground with no
 * limit, a positive value is when the app paused and keeps the session alive for 10 seconds after
 * it, and the starting -1 makes isSessionActive false. Held events are added to pendingEvents on a
 * single StatHandlerThread and written to the stat_cache table by flushTask 4 seconds after the
 * last one; the thread quits after 10 idle seconds. When a session starts, flushEvents reports the
 * in-memory events and then drains the table in batches while the session lasts. initialize should
 * run first so the database and network monitor exist, and the listener hears of every event
 * either way.
 */
package co.mellevel.lib.stat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import co.mellevel.lib.stat.listener.EventListener;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatAgent {
    /**
     * Guards creating and quitting workThread, so ensureThread and stopTask never act on it at the
     * same time.
     */
    private final static Object lock = new Object();
    private static StatHandlerThread workThread;
    /**
     * Only touched from runnables on workThread, which run one at a time; that is why the list
     * needs no lock.
     */
    private static List<StatCacheEntity> pendingEvents = new ArrayList<>();
    /**
     * e.g. -1 at start: now - (-1) is far above 10000, so events are cached until a session
     * begins.
     */
    private static volatile long sessionEndTime = -1;
    private static volatile boolean isPaused = false;
    private static volatile EventListener listener;

    private static final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            if (workThread == null) {
                return;
            }
            // Cancels a pending stop so the thread is not quit while this write runs.
            workThread.removeCallbacks(stopTask);

            // No context is passed here; saveEvent calls StatRoomDatabase.init before posting this
            // task.
            StatRoomDatabase database = StatRoomDatabase.getInstance(null);
            if (!pendingEvents.isEmpty() && database != null) {
                try {
                    StatCacheEntity[] arr = new StatCacheEntity[pendingEvents.size()];
                    database.statCacheDao().insert(pendingEvents.toArray(arr));
                } catch (Throwable ignore) {
                }
                // Cleared even when the insert threw, so a failed write drops those events.
                pendingEvents.clear();
            }

            if (workThread != null) {
                // Re-armed after every flush: the thread quits 10 s after the last one unless more
                // work arrives.
                workThread.postDelayed(stopTask, 10000);
            }
        }
    };

    /**
     * This quits and clears the thread under the same lock ensureThread uses, so the next
     * ensureThread starts a fresh thread. quitSafely still runs what is already due, such as the
     * adds of events saved during a drain; a delayed flushTask is dropped, and its events stay in
     * pendingEvents for the next flush.
     */
    private static final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (workThread != null) {
                    workThread.quitSafely();
                    workThread = null;
                }
            }
        }
    };

    /**
     * Starts a thread when none exists, or cancels the pending stop of the current one so it stays
     * alive for the work about to be posted.
     */
    private static void ensureThread() {
        synchronized (lock) {
            if (workThread == null) {
                workThread = new StatHandlerThread("StatAgent");
                try {
                    workThread.start();
                } catch (OutOfMemoryError e) {
                    Crashlytics.logException(e);
                    workThread = null;
                }
            } else {
                workThread.removeCallbacks(stopTask);
            }
        }
    }

    private static synchronized boolean isSessionActive() {
        // e.g. paused at t = 1000 ms: still active at t = 10999, inactive from t = 11000.
        return sessionEndTime == 0 || System.currentTimeMillis() - sessionEndTime < 10000;
    }

    public static void startFlurrySession(final Context context, String flurryKey) {
        FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.withCaptureUncaughtExceptions(false);
        builder.withLogEnabled(false);
        // While paused, sessionEndTime becomes the current time; otherwise 0 (no limit). Cached
        // events are flushed in both cases.
        builder.withListener(new FlurryAgentListener() {
            @Override
            public void onSessionStarted() {
                if (isPaused) {
                    sessionEndTime = System.currentTimeMillis();
                } else {
                    sessionEndTime = 0;
                }
                flushEvents(context.getApplicationContext());
            }
        });
        builder.build(context.getApplicationContext(), flurryKey);
    }

    public static void initialize(Context context) {
        ProductTypeManager.init(context);
        StatRoomDatabase.init(context);
        NetworkMonitor.init(context);
    }

    public static void onResume(Context context) {
        // Resuming makes the session unlimited while in the foreground. A return after the window
        // starts it again and sends what was kept: Flurry's listener hears only of Flurry's new
        // sessions, and Flurry's goes on while the app stays in front (an ad, the feedback form).
        boolean started = !isSessionActive();
        sessionEndTime = 0;
        isPaused = false;
        if (started) {
            flushEvents(context.getApplicationContext());
        }
    }

    public static void onPause(Context context) {
        // When already inactive, sessionEndTime is left alone, so the session stays lapsed.
        if (isSessionActive()) {
            // In the foreground sessionEndTime is 0, so the difference is the current time and the
            // flush always runs; a second pause within 2 s of the last one skips it.
            if (System.currentTimeMillis() - sessionEndTime > 2000) {
                flushEvents(context);
            }
            // Opens the 10 s grace window from this pause.
            sessionEndTime = System.currentTimeMillis();
        }
        isPaused = true;
    }

    private static void flushEvents(final Context context) {
        ensureThread();
        final StatHandlerThread t = workThread;
        if (t == null) {
            return;
        }
        // The in-memory events are reported directly below, so their delayed database write is
        // cancelled.
        t.removeCallbacks(flushTask);
        t.post(new Runnable() {
            @Override
            public void run() {
                if (workThread == null) {
                    return;
                }
                workThread.removeCallbacks(stopTask);

                // These are reported without checking the session, unlike the cached rows below.
                for (StatCacheEntity entity : pendingEvents) {
                    entity.report(context);
                }
                pendingEvents.clear();

                StatRoomDatabase database = StatRoomDatabase.getInstance(context);
                if (database != null) {
                    int batchSize = 500;
                    List<StatCacheEntity> entities = null;
                    // Report and delete cached events batch by batch; halve the batch on OOM
                    while (true) {
                        // Each OutOfMemoryError halves the batch: 500, 250, 125, 62, 31, 15, 7; at
                        // 7 no fetch is made and entities keeps its earlier value.
                        if (batchSize > 10) {
                            try {
                                entities = database.statCacheDao().getBatch(batchSize);
                            } catch (OutOfMemoryError e) {
                                batchSize = batchSize / 2;
                                continue;
                            } catch (Exception ignore) {
                                entities = null;
                            }
                        }
                        if (entities != null && !entities.isEmpty()) {
                            List<StatCacheEntity> deleteList = new ArrayList<>();
                            for (StatCacheEntity entity : entities) {
                                // If the session ends mid-batch, reporting stops; only events
                                // already reported go into deleteList, and the rest stay in the
                                // table.
                                if (!isSessionActive()) {
                                    entities = null;
                                    break;
                                }
                                entity.report(context);
                                deleteList.add(entity);
                            }
                            if (!deleteList.isEmpty()) {
                                StatCacheEntity[] entityArr = deleteList.toArray(new StatCacheEntity[deleteList.size()]);
                                try {
                                    database.statCacheDao().delete(entityArr);
                                } catch (Exception ignore) {
                                    // A failed delete ends the loop, leaving the reported rows in
                                    // the table.
                                    entities = null;
                                }
                            }
                        }
                        // A batch shorter than the limit means the table is now empty, e.g. a
                        // limit of 500 returning 137 rows stops the loop.
                        if (entities == null || entities.isEmpty() || entities.size() != batchSize) {
                            break;
                        }
                    }
                }
                // Called inline on the work thread, so the thread quits under the lock as soon as
                // the drain ends.
                stopTask.run();
            }
        });
    }

    /**
     * Posts the add to the work thread and pushes flushTask back, so bursts are written together:
     * saves at 0 s and 3 s give one flush at 7 s.
     */
    private static void saveEvent(Context context, final StatCacheEntity entity) {
        // Needs the context here, since flushTask later asks for the database without one.
        StatRoomDatabase.init(context);
        ensureThread();
        StatHandlerThread t = workThread;
        if (t == null) {
            return;
        }

        try {
            t.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        pendingEvents.add(entity);
                    } catch (OutOfMemoryError e) {
                        // If the list can't grow, every queued event is dropped, not just this
                        // one.
                        pendingEvents.clear();
                    }
                }
            });

            t.removeCallbacks(flushTask);
            t.postDelayed(flushTask, 4000);
        } catch (NullPointerException ignore) {
        }
    }

    private static void logFlurryEvent(String eventId, Map<String, String> params) {
    }

    @SuppressLint("MissingPermission")
    public static void onEvent(Context context, String eventId) {
        // Active: sent at once to both services; otherwise cached for the next session.
        if (isSessionActive()) {
            FlurryAgent.logEvent(eventId);

            FirebaseApp.initializeApp(context.getApplicationContext());
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(eventId, null);

            logFlurryEvent(eventId, null);
        } else {
            StatCacheEntity entity = new StatCacheEntity();
            entity.eventId = eventId;
            saveEvent(context, entity);
        }

        if (listener != null) {
            listener.onEvent(context.getApplicationContext(), eventId);
        }
    }

    @SuppressLint("MissingPermission")
    public static void onEventWithParam(Context context, String eventId, String paramValue) {
        if (isSessionActive()) {
            Map<String, String> map = new HashMap<>();
            // The single value goes under the key "params" for Flurry, Firebase and the cache
            // alike.
            map.put("params", paramValue);
            FlurryAgent.logEvent(eventId, map);

            FirebaseApp.initializeApp(context.getApplicationContext());
            Bundle params = new Bundle();
            params.putString("params", paramValue);
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(eventId, params);

            logFlurryEvent(eventId, null);
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("params", paramValue);
            StatCacheEntity entity = new StatCacheEntity();
            entity.eventId = eventId;
            entity.setParams(map);
            saveEvent(context, entity);
        }

        if (listener != null) {
            listener.onEvent(context.getApplicationContext(), eventId);
        }
    }

    public static void onEventWithKeyValue(Context context, String eventId, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        onEventWithParams(context, eventId, params);
    }

    @SuppressLint("MissingPermission")
    public static void onEventWithParams(Context context, String eventId, Map<String, String> params) {
        if (isSessionActive()) {
            FlurryAgent.logEvent(eventId, params);

            FirebaseApp.initializeApp(context.getApplicationContext());
            Bundle bundle = new Bundle();
            // params must not be null here; each entry is copied into the Bundle as a string.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(eventId, bundle);

            logFlurryEvent(eventId, params);
        } else {
            StatCacheEntity entity = new StatCacheEntity();
            entity.eventId = eventId;
            entity.setParams(params);
            saveEvent(context, entity);
        }

        if (listener != null) {
            listener.onEvent(context.getApplicationContext(), eventId);
        }
    }

    public static void setListener(EventListener l) {
        // null removes the listener; the field is volatile so event calls on any thread see the
        // change.
        listener = l;
    }
}
