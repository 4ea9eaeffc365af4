/*
 * Process-wide activity lifecycle listener that keeps a stack of live activities, so finishAll can
 * close them, and records the last pause time. isLongBackground combines that time with VIP status
 * and AppState's exit flag, which onActivityResumed clears while logging a return event.
 */
package com.velvovia.vpn.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.storage.VpnCache;

import com.velvovia.vpn.data.AppState;

import java.util.Iterator;
import java.util.Stack;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static ActivityTracker instance;
    /**
     * Zero means no activity has paused yet, which isLongBackground treats as not backgrounded.
     */
    private long lastPauseTime = 0;
    private int startedCount = 0;
    private Stack<Activity> activityStack;

    private ActivityTracker() {
        activityStack = new Stack<>();
    }

    private boolean addActivity(Activity activity) {
        return activity != null && activityStack.add(activity);
    }

    private boolean removeActivity(Activity activity) {
        return activity != null && activityStack.remove(activity);
    }

    /**
     * Created lazily, and registered with the application at the same time, so AppContext's
     * instance must already be set.
     */
    public static ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
            AppContext.getInstance().registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void finishAll() {
        // Removing through the iterator empties the stack while walking it; later
        // onActivityDestroyed calls then find nothing to remove.
        Iterator<Activity> iterator = activityStack.iterator();
        Activity activity;
        while (iterator.hasNext()) {
            activity = iterator.next();
            iterator.remove();
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The first resume while the exit flag is set clears it, so "app_return_app" is
        // logged once per flag set.
        if (AppState.isExited()) {
            AppState.setExited(false);
            StatAgent.onEvent(activity, "app_return_app");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lastPauseTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        removeActivity(activity);
    }

    /**
     * Always false for VIP users or when the exit flag is not set.
     */
    public boolean isLongBackground() {
        if (VpnCache.isVip()) {
            return false;
        }
        // True only after a pause has happened and at least 30 000 ms have passed. For example, a
        // pause at 10 000 and a current time of 45 000 give 35 000, which counts.
        boolean longBackground = System.currentTimeMillis() - lastPauseTime >= 30 * 1000 && lastPauseTime != 0;
        if (!longBackground)
            return false;
        if (!AppState.isExited()) {
            return false;
        }

        return true;
    }

    public void setAdEnabled(boolean enabled) {
    }

}
