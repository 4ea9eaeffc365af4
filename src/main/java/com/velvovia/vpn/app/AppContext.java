/*
 * Stores itself as a static instance for prefs and file paths, then sets up the main process only.
 * Secondary processes just get their own WebView data directory and stop. In the main process,
 * init installs the crash handler and sets up analytics, the activity tracker, the VPN and ad
 * libraries, user properties, crash reporting and the notification channel. An EU-region device
 * with force false skips all of it, and a later init(true) runs the same steps.
 */
package com.velvovia.vpn.app;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import app.util.AppHelper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdRegistry;
import co.mellevel.lib.ad.util.AdPreferences;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.util.NetworkUtils;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.VpnCache;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvovia.vpn.receiver.VpnTimerReceiver;

import free.vpnunblock.proxy.pro.R;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.List;

public class AppContext extends MultiDexApplication {
    private static AppContext instance;

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * Both helpers read instance, so they only work after onCreate has run.
     */
    public static SharedPreferences getPrefs() {
        return instance.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
    }

    public static String getFilePath(String fileName) {
        return instance.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getPrefs, getFilePath and ActivityTracker.getInstance can use it.
        instance = this;
        String processName = getProcessName(this);
        // Secondary processes only get their own WebView data directory
        if (!TextUtils.equals(processName, getPackageName())) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                // From Android P a WebView data directory cannot be shared between processes, so
                // each secondary process uses its name as a suffix.
                WebView.setDataDirectorySuffix(processName);
            }
            return;
        }

        init(false);
    }

    public void init(boolean force) {
        if (!force && AppHelper.isInEuRegion(this)) {
            return;
        }
        // Installed first so CrashHandler captures the default handler that existed before it, and
        // uncaught failures in the later steps reach it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        initAnalytics();
        ActivityTracker.getInstance();
        VpnAgent.init(this);
        AdRegistry.init(this);
        reportUserProperties();
        initCrashReporting();
        createNotificationChannel();

        // Only non-VIP users listen for timer broadcasts, on the action OpenVpnFiles gives for
        // this app.
        if (!VpnCache.isVip()) {
            registerReceiver(new VpnTimerReceiver(),
                    new IntentFilter(OpenVpnFiles.getTimerTaskAction(this)));
        }
    }

    private void initAnalytics() {
        StatAgent.initialize(this);
        StatAgent.startFlurrySession(this, AppHelper.getMetaDataValue(this, "FLURRY_API_KEY"));
        AssetUtils.init(this, 0);
    }

    private void initCrashReporting() {
        Fabric.with(this, new Crashlytics());
    }

    private void reportUserProperties() {
        SharedPreferences preferences = AdPreferences.getPreferences(this);
        long firstTime = preferences.getLong("first_launch_time", 0);
        // Whole days since first launch, with the first day counted as 1: 36 hours gives 1 + 1 =
        // 2. A missing first_launch_time of 0 yields a count far over 180, which reports 1000 like
        // any install older than 180 days.
        long dayInstalled = (System.currentTimeMillis() - firstTime) / (1000 * 60 * 60 * 24) + 1;
        if (dayInstalled > 180) {
            FirebaseAnalytics.getInstance(this).setUserProperty("day_installed", "1000");
        } else {
            FirebaseAnalytics.getInstance(this).setUserProperty("day_installed", String.valueOf(dayInstalled));
        }

        FirebaseAnalytics.getInstance(this).setUserProperty("sim_country_code", NetworkUtils.getSimCountry(this));
        FirebaseAnalytics.getInstance(this).setUserProperty("version_code", String.valueOf(NetworkUtils.getVersionCode(this)));
        if (VpnCache.currentUser != null) {
            FirebaseAnalytics.getInstance(this).setUserProperty("activated_hours", String.valueOf(VpnCache.currentUser.activatedHours));
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager == null) return;
        try {
            // An existing channel with this id is passed back unchanged; only a missing one is
            // built, with low importance and no lights, vibration or badge.
            NotificationChannel channel = notificationManager.getNotificationChannel("VPN Service");
            if (channel == null) {
                String name = getString(R.string.channel_connection_status_name);
                String description = getString(R.string.channel_connection_status_description);
                int importance = NotificationManager.IMPORTANCE_LOW;
                channel = new NotificationChannel("VPN Service", name, importance);
                channel.setDescription(description);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);
            }
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        } catch (Exception e) {
            // Channel failures are logged and do not stop app start.
            Crashlytics.logException(e);
        }
    }

    private String getProcessName(Context context) {
        // Kept if no running process matches this pid or the lookup throws. Because it differs
        // from the package name, onCreate then treats the process as secondary and skips init.
        String processName = "unknow";
        try {
            ActivityManager am = ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> listOfProcesses = am.getRunningAppProcesses();
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : listOfProcesses) {
                if (process.pid == pid) {
                    processName = process.processName;
                    break;
                }
            }
        } catch (Throwable throwable) {
            Crashlytics.logException(throwable);
        }
        return processName;
    }
}
