/*
 * Lists the device's launchable apps, except this app, sorted by label. onCreate builds the list
 * and its adapter. loadApps then queries the package manager on the network task executor and
 * hands the result back on the UI thread, where it fills the adapter and hides the progress bar.
 */
package com.velvovia.vpn.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.vpn.VpnAppsAdapter;

import co.mellevel.lib.stat.executor.NetworkTaskExecutor;

import com.velvovia.vpn.data.AppInfo;

import free.vpnunblock.proxy.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnAppsActivity extends ToolbarActivity {
    private VpnAppsAdapter appsAdapter;
    private ContentLoadingProgressBar loadingBar;

    private void loadApps() {
        // The adapter and progress bar must exist before this runs, because the UI-thread callback
        // writes to both.
        NetworkTaskExecutor.getInstance().execute(() -> {
            List<AppInfo> apps = queryLaunchableApps();
            runOnUiThread(() -> {
                appsAdapter.setApps(apps);
                loadingBar.setVisibility(View.GONE);
            });
        });
    }

    private void initViews() {
        RecyclerView appsRv = findViewById(R.id.apps_rv);
        appsRv.setLayoutManager(new LinearLayoutManager(this));
        appsAdapter = new VpnAppsAdapter(this);
        appsRv.setAdapter(appsAdapter);
        loadingBar = findViewById(R.id.loading_pb);
        findViewById(R.id.back_iv).setOnClickListener(v -> {
            finish();
        });
    }

    private List<AppInfo> queryLaunchableApps() {
        List<AppInfo> apps = new ArrayList<>();
        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Matches every activity that declares the main action and launcher category.
        List<ResolveInfo> rList = pm.queryIntentActivities(intent, 0);
        String selfPkgName = getPackageName();
        for (ResolveInfo ri : rList) {
            // Entries without a package name, and this app itself, are skipped, and an app with
            // several launcher activities appears once per activity.
            if (TextUtils.isEmpty(ri.activityInfo.packageName)) continue;
            if (TextUtils.equals(selfPkgName, ri.activityInfo.packageName)) continue;
            AppInfo item = new AppInfo();
            item.setName(ri.loadLabel(pm).toString());
            // The package name is stored as the item's description.
            item.setDescription(ri.activityInfo.packageName);
            item.setIcon(ri.loadIcon(pm));
            apps.add(item);
        }
        // Sorts by plain String comparison, so uppercase labels come before lowercase ones and the
        // order ignores locale; for example, "Zoom" comes before "app".
        Collections.sort(apps, (left, right) -> left.getName().compareTo(right.getName()));
        return apps;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        initViews();
        loadApps();
    }
}
