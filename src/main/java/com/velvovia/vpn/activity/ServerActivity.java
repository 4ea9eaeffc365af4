/*
 * Shows the server lists as ViewPager pages with one custom tab per page, and turns a tap on a
 * server into the app's current server before finishing with RESULT_OK. onCreate builds the views
 * and adapter, then posts initData 60 ms later; initData handles an incoming refresh action, sets
 * up the banner and reloads the lists. A refresh queues a NetworkState task on NetworkTaskExecutor
 * and registers StepReceiver, whose step broadcasts end the adapter's refreshing state and reload
 * the lists. refreshServers starts nothing new while NetworkState.isRunning() is true.
 */
package com.velvovia.vpn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.ui.vpn.ServerPagerAdapter;
import app.listener.ServerSelectListener;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.NetworkState;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AssetUtils;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.NetworkTaskExecutor;
import co.mellevel.lib.storage.OpenVpnFiles;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.log.VipUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.data.PrefsManager;
import com.velvovia.vpn.view.ServerTabItemView;

import free.vpnunblock.proxy.pro.R;

import org.json.JSONObject;

/**
 * Activity that shows the VIP and free VPN server lists in tabs
 */
public class ServerActivity extends ToolbarActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AdView adView;
    private ServerPagerAdapter adapter;
    /**
     * Non-null only while registered, so registerStepReceiver can skip a second registration and
     * unregisterStepReceiver acts only when there is something to remove.
     */
    private StepReceiver stepReceiver;
    /**
     * Callbacks from the server pages. onRefreshRequested starts a refresh tagged with the reason.
     * onVipRequired opens the VIP purchase screen with request code 112, which onActivityResult checks.
     */
    private ServerSelectListener serverListener = new ServerSelectListener() {
        @Override
        public void onRefreshRequested(String reason) {
            // Goes through refreshServers, so a request made while a NetworkState task is already
            // running is dropped.
            refreshServers(reason);
        }

        @Override
        public void onVipRequired() {
            VipUtils.logBuyClick(ServerActivity.this, "server");
            startActivityForResult(new Intent(ServerActivity.this, VipActivity.class), 112);
        }

        @Override
        public void onServerSelected(VpnServer vpnServer) {
            ServerActivity.this.selectServer(vpnServer);
        }

        @Override
        public void onVipEntryClicked() {
        }
    };

    /**
     * Set true by the banner listener once an ad has loaded; initAdBanner then hands the view to
     * the adapter instead of sending another request.
     */
    private boolean adLoaded;

    /**
     * Hides the lists' VIP upgrade layouts, then forces a network refresh tagged
     * "vip_verified".
     */
    private void onVipVerified() {
        adapter.hideVipLayouts();
        refreshServers("vip_verified");
    }

    /**
     * Runs from the post in onCreate, after initViews has created the adapter, so the adapter
     * calls here and in handleIntentAction see a non-null adapter.
     */
    private void initData() {
        handleIntentAction(getIntent());
        initAdBanner();
        // A refresh started elsewhere is still in flight, and refreshServers would return early
        // for it, so show the refreshing state and listen for its outcome here.
        if (NetworkState.isRunning()) {
            adapter.startRefreshing();
            registerStepReceiver();
        }
        // Fills the pages from what is cached now; StepReceiver reloads them again once a running
        // refresh reports success or failure.
        adapter.reloadServers();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.toolbar_title_view)).setText(getString(R.string.tab_location));
        ImageView refreshView = findViewById(R.id.toolbar_btn_view);
        refreshView.setVisibility(View.VISIBLE);
        refreshView.setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);

        tabLayout = findViewById(R.id.servers_tab_layout);
        viewPager = findViewById(R.id.servers_viewpager);
        adapter = new ServerPagerAdapter(this, serverListener);
        viewPager.setAdapter(adapter);
        // These two adapters keep tabs and pages in step both ways: swiping moves the tab
        // indicator and tapping a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // One tab per adapter page, added in page order, so tab i matches page i;
        // pageChangeListener depends on that index match.
        for (int i = 0; i < adapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(new ServerTabItemView(this, adapter.getPageTitle(i)));
            tabLayout.addTab(tab);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 is counted as the VIP list and every other page as the free list.
                if (position == 0) {
                    StatAgent.onEvent(ServerActivity.this, "server_vip_list_show");
                } else {
                    StatAgent.onEvent(ServerActivity.this, "server_free_list_show");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // ViewPager does not report the starting page through onPageSelected, so the first view of
        // page 0 is logged here.
        StatAgent.onEvent(this, "server_vip_list_show");
    }

    /**
     * The unit id comes from the banner_id config, using its return_app or launch key chosen by
     * AppState.isReturnApp; the literal ids below are used only when no config object is returned.
     */
    private void initAdBanner() {
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);

        String adUnitId = null;
        JSONObject config = AssetUtils.getConfigJson("banner_id", false);
        if (config != null) {
            adUnitId = AppState.isReturnApp ? config.optString("return_app") : config.optString("launch");
        }

        if (adUnitId == null) {
            adUnitId = AppState.isReturnApp ? "YOUR_RETURN_APP_BANNER_AD_UNIT_ID" : "YOUR_LAUNCH_BANNER_AD_UNIT_ID";
        }
        adView.setAdUnitId(adUnitId);

        // While adLoaded is false an ad is requested; once it is true no request is made and this
        // new view goes straight to the adapter.
        if (!adLoaded) {
            AdRequest.Builder builder = new AdRequest.Builder();
            AdRequest adRequest = builder.build();
            adView.loadAd(adRequest);
        } else if (adapter != null) {
            adapter.setAd(adView);
        }
        // onAdLoaded records the load and passes the view to the adapter; the null check covers a
        // callback arriving when no adapter exists.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLoaded = true;
                if (adapter != null) adapter.setAd(adView);
            }
        });
    }

    /**
     * Listens for the action given by OpenVpnFiles.getActivateAction; the null check keeps
     * initData and refreshServers from registering a second receiver.
     */
    private void registerStepReceiver() {
        if (stepReceiver == null) {
            stepReceiver = new StepReceiver();
            registerReceiver(stepReceiver, new IntentFilter(OpenVpnFiles.getActivateAction(this)));
        }
    }

    /**
     * Exceptions from unregisterReceiver are printed and swallowed, so onDestroy still completes.
     */
    private void unregisterStepReceiver() {
        try {
            if (stepReceiver != null) {
                unregisterReceiver(stepReceiver);
                stepReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the VIP screen's request code counts, and the cached VIP state is tested instead of
        // resultCode, so a purchase is recognised whatever result that screen returns.
        if (requestCode == 112 && VpnCache.isVip()) {
            onVipVerified();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_btn_view) {
            // The toolbar refresh button forces a new server list download unless one is already
            // running.
            refreshServers("reresh_top");
        } else if (v.getId() == R.id.back_iv) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_servers_list);
        initViews();
        // Until initData runs, adView is null, which is why onPause, onResume and onDestroy check
        // it before use.
        viewPager.postDelayed(() -> initData(), 60);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
        // Removing the receiver here keeps a late step broadcast from reaching the adapter of a
        // destroyed activity.
        unregisterStepReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Saves the choice, sets the current server and closes with RESULT_OK. The header entry turns
     * on auto-select for its serverType, and the current server becomes whatever findServer(null)
     * returns.
     */
    private void connectServer(VpnServer server) {
        StatAgent.onEvent(this, server.isVipServer ? "click_vip_server" : "click_free_server");
        // The chosen flag, area and VIP flag are stored before the agent and current server
        // change.
        saveServerInfo(server);
        VpnAgent agent = VpnAgent.getInstance(this);
        // for the fastest-server header entry the agent picks the server itself
        if (server.type == VpnServer.TYPE_HEADER) {
            agent.setAutoSelect(true);
            agent.setServerType(server.serverType);
            AppState.setCurrentServer(agent.findServer(null));
        } else {
            agent.setAutoSelect(false);
            AppState.setCurrentServer(server);
        }
        // The back button path finishes without setting a result, so callers see RESULT_CANCELED
        // there and RESULT_OK only after a choice.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * An intent whose action extra equals refresh starts a forced refresh tagged fcm; a missing
     * extra or a failure reading it leaves action null and nothing happens.
     */
    private void handleIntentAction(Intent intent) {
        String action = null;
        try {
            action = intent.getStringExtra("action");
        } catch (Exception e) {
        }

        if (TextUtils.equals("refresh", action)) {
            refreshServers("fcm");
        }
    }

    /**
     * Not connected: any choice is applied. Connected: choosing the server in use is refused with
     * a toast, meaning same area per isSameArea plus a non-empty host equal ignoring case.
     * Example: connected to host a.b and choosing A.B in that area shows the toast, while a server
     * with an empty host always goes on to connectServer.
     */
    private void selectServer(VpnServer vpnServer) {
        boolean vpnConnected = VpnAgent.getInstance(this).isConnected();
        if (!vpnConnected) {
            connectServer(vpnServer);
            return;
        }

        VpnServer current = VpnAgent.getInstance(this).getConnectedServer();
        if (vpnServer.isSameArea(current)
                && !TextUtils.isEmpty(vpnServer.host)
                && vpnServer.host.equalsIgnoreCase(current.host)) {

            Toast.makeText(this, R.string.network_same_server, Toast.LENGTH_SHORT).show();
            return;
        }

        connectServer(vpnServer);
    }

    public void saveServerInfo(VpnServer server) {
        PrefsManager prefsManager = PrefsManager.getDefaultInstance();
        prefsManager.setCheckedCountry(server.flag);
        prefsManager.setCheckedArea(server.area);
        prefsManager.setCheckedVip(server.isVipServer);
    }

    /**
     * Returns at once while a NetworkState task is running. Otherwise it shows the refreshing
     * state and registers the receiver before queuing the task, so the task's step broadcasts find
     * a listener.
     */
    private void refreshServers(String tag) {
        if (NetworkState.isRunning()) return;

        if (adapter != null) {
            adapter.startRefreshing();
        }
        registerStepReceiver();
        requestServerList(true);
    }

    private void requestServerList(boolean force) {
        // force true always queues a high-priority NetworkState task on the shared executor; with
        // false a task is queued only when no user is cached. The one caller here passes true.
        if (force || VpnCache.currentUser == null) {
            NetworkTaskExecutor.getInstance().execute(new NetworkState(AppContext.getInstance(), Priority.HIGH));
        }
    }

    /**
     * Marks only the tab at the selected position as checked; missing tabs and custom views that
     * are not ServerTabItemView are skipped.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab == null) continue;

                View tabView = tab.getCustomView();
                if (tabView instanceof ServerTabItemView) {
                    ((ServerTabItemView) tabView).setChecked(i == position);
                }
            }
        }
    };

    /**
     * Reads the STEP from the step extra and ignores a broadcast whose extra cannot be read.
     * Either ping-success step ends the refresh, reloads the lists and resets the current server
     * to the agent's own choice from findServer(null). A fetch failure or ping error only ends the
     * refresh and reloads. Any other step changes nothing, so the refreshing state stays on until
     * one of these arrives.
     */
    private class StepReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            STEP step;
            try {
                step = (STEP) intent.getSerializableExtra("step");
            } catch (Exception e) {
                return;
            }
            if (step == STEP.STEP_PING_SERVER_SUCCESS_IPSEC
                    || step == STEP.STEP_PING_SERVER_SUCCESS) {
                adapter.stopRefreshing();
                adapter.reloadServers();
                AppState.setCurrentServer(VpnAgent.getInstance(context).findServer(null));
            } else if (step == STEP.STEP_GET_SERVER_FAILED
                    || step == STEP.STEP_PING_SERVER_ERROR) {
                adapter.stopRefreshing();
                adapter.reloadServers();
            }
        }
    }
}
