package com.velvovia.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: starts the launcher activity, builds every
 * activity and service the app starts (explicit or resolved from the manifest), keeps the back
 * stack's lifecycle, delivers activity results, and grants the VPN consent when it is asked for.
 */
public class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final Map<Activity, Activity> requesters = new HashMap<>();
    public final List<Service> services = new ArrayList<>();
    /** Intents the app started that no app component handles (market, mail, browser...). */
    public final List<Intent> external = new ArrayList<>();
    /** Called with each activity the driver brings to the front. */
    public java.util.function.Consumer<Activity> onScreen = a -> { };

    /**
     * A new process has none of the app's singletons: clears those kept in statics by an earlier
     * test in this JVM. Call it before the Application is created (tests use LazyApplication).
     */
    public static void freshProcess() {
        String[] classes = {"com.velvovia.vpn.data.PrefsManager", "app.update.UpdateChecker",
                "com.velvovia.vpn.app.ActivityTracker", "com.velvovia.vpn.receiver.HomeReceiver",
                "com.velvovia.vpn.data.AppState", "app.util.ToastHelper", "co.mellevel.lib.VpnAgent"};
        for (String name : classes) {
            try {
                for (java.lang.reflect.Field f : Class.forName(name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m)) continue;
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false
                            : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : (Object) 0);
                }
            } catch (Exception e) {
                throw new IllegalStateException(name, e);
            }
        }
    }

    public AppDriver() {
        // Frames (and so animations) advance only with the clock, as on a device; otherwise each
        // idle would run a running animation to its end at once.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /** Starts the launcher activity the way the home screen does. */
    public Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent, -1, null);
    }

    /** Starts what an intent (a tapped notification, a link) resolves to. */
    public Activity startIntent(Intent intent) {
        Activity a = start(intent, -1, null);
        serve();
        return a;
    }

    public Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) return a;
        }
        return null;
    }

    /** Runs the main looper for about ms milliseconds, serving the app's requests as it goes. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            step();
        }
    }

    /** Runs until the condition holds or maxMs passes; returns whether it held. */
    public boolean runUntil(BooleanSupplier condition, long maxMs) {
        for (long t = 0; t < maxMs; t += 100) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    public <T extends Activity> T waitFor(Class<T> type, long maxMs) {
        runUntil(() -> type.isInstance(top()), maxMs);
        return type.isInstance(top()) ? type.cast(top()) : null;
    }

    private Dialog lastDialog;

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        newDialog();
        // A real pause (Thread.sleep is on the sandbox's clock) so background work keeps pace.
        java.util.concurrent.locks.LockSupport.parkNanos(30_000_000L);
        serve();
    }

    /** Hands on everything the app asked for since the last call. */
    public void serve() {
        boolean changed = true;
        while (changed) {
            changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                start(started.intent, started.requestCode, top());
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
            changed |= settleFinished();
        }
        newDialog();
    }

    /** A dialog that came up is a screen reached, too. */
    private void newDialog() {
        Dialog dialog = shownDialog();
        if (dialog != null && dialog != lastDialog && top() != null) {
            lastDialog = dialog;
            onScreen.accept(top());
        }
        lastDialog = dialog;
    }

    /** The last intent an activity was started with (or handed to by onNewIntent). */
    public Intent lastIntent;

    private Activity start(Intent intent, int requestCode, Activity requester) {
        lastIntent = intent;
        Intent consent = VpnService.prepare(RuntimeEnvironment.getApplication());
        if (consent != null && consent.filterEquals(intent)) {
            // The system's VPN consent dialog: the user allows it.
            ShadowVpnService.setPrepareResult(null);
            if (requester != null) shadowOf(requester).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
            return requester;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            List<ResolveInfo> infos = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : infos) {
                if (RuntimeEnvironment.getApplication().getPackageName().equals(info.activityInfo.packageName)) {
                    component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                }
            }
        }
        Class<? extends Activity> type = activityClass(component);
        if (type == null) {
            external.add(intent);
            return top();
        }
        Activity current = top();
        // singleTask/singleTop: an instance already in the stack gets the intent.
        for (ActivityController<? extends Activity> c : stack) {
            if (type.isInstance(c.get()) && !c.get().isFinishing() && isSingle(c.get())) {
                while (top() != c.get()) {
                    top().finish();
                    settleFinished();
                }
                c.newIntent(intent);
                return c.get();
            }
        }
        if (current != null) {
            stack.get(indexOf(current)).pause();
        }
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), type));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        if (requestCode >= 0 && requester != null) {
            requestCodes.put(controller.get(), requestCode);
            requesters.put(controller.get(), requester);
        }
        if (current != null && !current.isFinishing()) {
            stack.get(indexOf(current)).stop();
        }
        onScreen.accept(controller.get());
        return controller.get();
    }

    private boolean isSingle(Activity activity) {
        try {
            int mode = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).launchMode;
            return mode != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
        } catch (Exception e) {
            return false;
        }
    }

    private int indexOf(Activity activity) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get() == activity) return i;
        }
        return -1;
    }

    /** Destroys finished activities, hands their results back and resumes the one below. */
    private boolean settleFinished() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            Activity a = c.get();
            if (!a.isFinishing()) continue;
            boolean wasTop = true;
            for (int j = i + 1; j < stack.size(); j++) {
                if (!stack.get(j).get().isFinishing()) wasTop = false;
            }
            stack.remove(i);
            c.pause().stop().destroy();
            changed = true;
            Activity requester = requesters.remove(a);
            Integer code = requestCodes.remove(a);
            Activity below = top();
            if (requester != null && !requester.isFinishing()) {
                shadowOf(requester).callOnActivityResult(code, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            if (wasTop && below != null) {
                ActivityController<? extends Activity> bc = stack.get(indexOf(below));
                bc.start().resume().visible();
                onScreen.accept(below);
            }
        }
        return changed;
    }

    private void startService(Intent intent) {
        Class<? extends Service> type = null;
        if (intent.getComponent() != null) {
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (Exception ignored) {
            }
        }
        if (type == null) {
            external.add(intent);
            return;
        }
        for (Service s : services) {
            if (type.isInstance(s)) {
                s.onStartCommand(intent, 0, 1);
                return;
            }
        }
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        services.add(service);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ComponentName component) {
        if (component == null) return null;
        try {
            Class<?> c = Class.forName(component.getClassName());
            return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The dialog showing on top of the screen, if any. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Texts of the visible TextViews (buttons included) under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Texts of the top screen and of a dialog over it. */
    public List<String> screenTexts() {
        List<String> out = new ArrayList<>();
        if (top() != null) out.addAll(texts(top().getWindow().getDecorView()));
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getWindow() != null) out.addAll(texts(dialog.getWindow().getDecorView()));
        return out;
    }
}
