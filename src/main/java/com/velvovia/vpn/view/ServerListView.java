/*
 * A page listing the servers of one ServerType, with pull-to-refresh, an empty state, an optional
 * VIP purchase entry and an optional ad footer. The adapter calls updateEmptyState back after its
 * data changes, and that method chooses between the list and the empty group and clears the
 * loading bar. Refresh requests, VIP prompts, VIP-entry clicks and server choices are forwarded to
 * the ServerSelectListener, which may be null; each forward is then skipped. The VIP entry and its
 * BillingAgent exist only when setupVipEntry passes its checks, so later code null-checks
 * vipLayout and billingAgent.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.vpn.ServerListAdapter;
import app.listener.ServerSelectListener;
import app.util.AppHelper;
import app.util.ToastHelper;

import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.vip.config.VipPreferences;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.log.VipUtils;

import com.google.android.gms.ads.AdView;
import com.velvovia.vpn.activity.ServerActivity;
import com.velvovia.vpn.app.AppContext;

import free.vpnunblock.proxy.pro.R;

import java.util.List;

public class ServerListView extends ConstraintLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ServerSelectListener listener;
    private ListView serverListView;
    private SwipeRefreshLayout refreshLayout;
    private ServerListAdapter serverAdapter;
    private FrameLayout vipLayout;
    /**
     * Set only when the VIP entry is shown and the context is a ServerActivity; otherwise a click
     * on the entry buys nothing.
     */
    private BillingAgent billingAgent;
    private ContentLoadingProgressBar loadingBar;
    private Group emptyGroup;
    private ServerType serverType;
    /**
     * Never reset, so each instance adds at most one footer.
     */
    private boolean footerAdded;

    private Context context;

    public ServerListView(Context context, ServerSelectListener listener, ServerType serverType) {
        super(context);
        this.context = context;
        this.serverType = serverType;
        this.listener = listener;
        // initViews must run first, since setupVipEntry looks up server_vip_layout in the inflated
        // layout.
        initViews(serverType);
        setupVipEntry();
    }

    private void initViews(ServerType type) {
        LayoutInflater.from(context).inflate(R.layout.layout_server_list, this, true);
        refreshLayout = findViewById(R.id.swipe);
        serverListView = findViewById(R.id.server_lv);
        emptyGroup = findViewById(R.id.server_empty_group);

        emptyGroup.setVisibility(GONE);
        findViewById(R.id.empty_refresh).setOnClickListener(this);

        // Passing updateEmptyState as the adapter's callback makes the list or empty-state switch
        // follow each data change.
        serverAdapter = new ServerListAdapter(context, type, ServerListView.this::updateEmptyState);
        serverListView.setAdapter(serverAdapter);
        serverListView.setOnItemClickListener(this);
        loadingBar = findViewById(R.id.loading_pb);

        //下拉刷新
        refreshLayout.setOnRefreshListener(() -> {
            if (listener != null) {
                // Both pull-down and the refresh button go through onRefreshRequested, told apart by the
                // reason string.
                listener.onRefreshRequested("pull_down");
            }
        });
    }

    private void setupVipEntry() {
        // Shown only on the VIP tab, to non-VIP users, when VipUtils allows the guide; in any
        // other case vipLayout stays null.
        if (serverType != ServerType.VIP || VpnCache.isVip() || !VipUtils.shouldShowVipGuide(context)) {
            return;
        }

        //非VIP用户
        vipLayout = findViewById(R.id.server_vip_layout);
        vipLayout.setVisibility(VISIBLE);
        vipLayout.setOnClickListener(this);

        if (context instanceof ServerActivity) {
            billingAgent = BillingAgent.getInstance((ServerActivity) context);
            billingAgent.restorePurchases();
        }
        StatAgent.onEvent(context, "server_vip_show");
    }

    /**
     * 是否显示为空布局
     *
     * @return true为空，false表示不为空
     */
    private boolean shouldShowEmpty() {

        // No rows, or a null or empty server list, both count as empty.
        if (serverAdapter.getCount() <= 0) {
            return true;
        }

        List<VpnServer> serverArrayList = serverAdapter.getServers();
        if (serverArrayList == null || serverArrayList.size() == 0) {
            return true;
        }

        // ignoreVip is true only for VIP users, whose VIP servers then count only if they have
        // signal.
        boolean ignoreVip = true;
        if (!VpnCache.isVip()) {
            //非vip
            ignoreVip = false;
        }

        VpnServer availableServer = null;
        // Servers without a flag are skipped; the first flagged server with positive signal, or a
        // flagged VIP server for a non-VIP user, makes the list non-empty. Example: if the only
        // flagged server is a VIP one at signal 0, a non-VIP user sees the list and a VIP user
        // sees the empty state.
        for (VpnServer server : serverArrayList) {
            if (TextUtils.isEmpty(server.flag)) {
                continue;
            }

            if (server.getSignal() > 0 || (server.isVipServer && !ignoreVip)) {
                availableServer = server;
                break;
            }
        }
        return availableServer == null;
    }

    /**
     * 重新加载数据
     */
    public void reloadServers() {
        serverAdapter.refresh();
    }

    public void updateEmptyState() {
        // The empty state also hides the VIP entry, and nothing here shows it again when servers
        // return.
        if (shouldShowEmpty()) {
            emptyGroup.setVisibility(VISIBLE);
            serverListView.setVisibility(GONE);
            if (vipLayout != null) {
                vipLayout.setVisibility(GONE);
            }
        } else {
            emptyGroup.setVisibility(GONE);
            serverListView.setVisibility(VISIBLE);
        }

        // Runs in both branches, so the loading bar is gone after any result.
        loadingBar.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.empty_refresh) {
            if (listener != null) {
                listener.onRefreshRequested("refresh_btn");
            }
        } else if (v.getId() == R.id.server_vip_layout) {
            // With a billing agent, a user who has tried VIP and has a stored latest SKU is
            // offered that SKU again as a restore; anyone else gets the fixed monthly trial SKU,
            // bought as a subscription.
            boolean isRestoreSubscription = false;
            if (billingAgent != null) {
                String sku = VipPreferences.getInstance(context).getLatestProductSku();
                if (VipPreferences.getInstance(context).isVipTryed() && !TextUtils.isEmpty(sku)) {
                    //恢复信息直接订阅
                    isRestoreSubscription = true;
                } else {
                    //没有恢复，订阅月计划
                    sku = "vpn_sub_1month_trial";
                }

                //订阅
                billingAgent.purchaseSku(sku, "subs");
            }

            //隐藏
            if (listener != null) {
                listener.onVipEntryClicked();
            }

            //统计
            String source;
            // Source priority is CUSTOM tab, then restore, then plain try; a restore on a CUSTOM
            // tab still logs server_festival_try. The value is also kept in the static
            // BillingAgent.source, shared by every instance.
            if (serverType == ServerType.CUSTOM) {
                source = "server_festival_try";
            } else if (isRestoreSubscription) {
                source = "server_restore";
            } else {
                source = "server_try";
            }

            VipUtils.logBuyClick(context, source);
            BillingAgent.source = source;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps outside the adapter's range are ignored, including the ad footer, whose position
        // lies past the adapter's items.
        if (position < 0 || position >= serverAdapter.getCount()) {
            return;
        }

        VpnServer server = (VpnServer) serverAdapter.getItem(position);
        AppHelper.reportEvent(AppContext.getInstance(), "server_list_click");

        // Tapping a VIP server as a non-VIP user goes to onVipRequired instead of selecting it. With
        // no listener, it falls through to the signal check.
        if (server.isVipServer && !VpnCache.isVip()) {
            // The listener decides what a VIP prompt does; the server is not selected.
            if (listener != null) {
                listener.onVipRequired();
                return;
            }
        }

        // A server with zero or negative signal is refused with a toast.
        if (server.getSignal() <= 0) {
            ToastHelper.showShortToast(context, R.string.network_notify_refresh);
            return;
        }

        if (listener != null) {
            listener.onServerSelected(server);
            // Rows are redrawn only when a listener took the selection.
            serverAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 是否刷新
     *
     * @param isRefreshing
     */
    public void setRefreshing(boolean isRefreshing) {
        if (isRefreshing) {
            //开始刷新先让列表可见
            emptyGroup.setVisibility(GONE);
            serverListView.setVisibility(VISIBLE);
        }

        // Stopping a refresh leaves the list and empty group as they are; only updateEmptyState
        // switches them back.
        refreshLayout.setRefreshing(isRefreshing);
    }

    public void hideVipLayout() {
        if (vipLayout != null) {
            vipLayout.setVisibility(GONE);
        }
    }

    public void addAdFooter(AdView adView) {
        // No footer on the VIP tab, for VIP users, while the list is hidden by the empty state,
        // for a null view, or once one has been added.
        if (serverType == ServerType.VIP || VpnCache.isVip() ||
                serverListView.getVisibility() != VISIBLE || adView == null || footerAdded) {
            return;
        }

        serverListView.addFooterView(adView);
        footerAdded = true;
    }
}
