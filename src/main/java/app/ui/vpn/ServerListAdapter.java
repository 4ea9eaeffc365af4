/*
 * Supplies the server rows for one ServerType tab of a ListView. refresh builds a new list on a
 * TaskExecutor thread through getServersWithFastest, which takes buildServerList's
 * one-entry-per-area result and prepends a header row. It then posts to the main looper to swap
 * the synchronized servers list, call notifyDataSetChanged and notify the RefreshListener. getView
 * rereads the user's checked country, area and VIP choice when it binds position 0. bindView fills
 * a recycled row with flag, name, area, signal or VIP badge, and a highlight that depends on the
 * connection and that saved choice.
 */
package app.ui.vpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.listener.RefreshListener;
import app.util.AppHelper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.stat.executor.TaskExecutor;

import com.crashlytics.android.Crashlytics;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.PrefsManager;

import free.vpnunblock.proxy.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServerListAdapter extends BaseAdapter {
    /**
     * Cleared and refilled only on the main thread in refresh; getServers hands out this same
     * list, not a copy.
     */
    private List<VpnServer> servers;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Last checked country, area and VIP flag from PrefsManager, compared with each row in
     * isSelectedServer.
     */
    private String country;
    private String area;
    private boolean showVip;
    /**
     * Indexed by VpnServer.getSignal(), so that value must lie in 0 to 4; index 4 is also the
     * fixed icon of the header row.
     */
    private int[] signalIcons;
    private ServerType serverType;
    private RefreshListener listener;

    public ServerListAdapter(Context context, ServerType type, RefreshListener listener) {
        this.servers = Collections.synchronizedList(new ArrayList<>());
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.serverType = type;
        this.listener = listener;
        this.signalIcons = new int[5];
        signalIcons[0] = R.drawable.ic_server_full;
        signalIcons[1] = R.drawable.server_signal_1;
        signalIcons[2] = R.drawable.server_signal_2;
        signalIcons[3] = R.drawable.server_signal_3;
        signalIcons[4] = R.drawable.server_signal_4;
    }

    @Override
    public int getCount() {
        return servers == null ? 0 : servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VpnServer server = servers.get(position);
        if (server == null) {
            return null;
        }

        // Rereading here refreshes the saved choice whenever the top row is bound, such as after
        // notifyDataSetChanged, without a preference read for every row.
        if (position == 0) {
            loadPreferences();
        }

        return bindView(server, convertView);
    }

    /**
     * Produces one entry per area key for this tab: the first server of the area after sorting, or
     * a placeholder VpnServer when the area has no server, then trimmed or cleared by the rules
     * below.
     */
    private List<VpnServer> buildServerList() {
        Map<String, List<VpnServer>> destMap = new HashMap<>();
        List<String> areas = VpnAppUtils.loadServerAreas(context);
        for (String dest : areas) {
            // Area keys are kept when they contain the tab type's string; the CUSTOM tab keeps
            // keys containing neither the FREE nor the VIP string. Each kept key starts with an
            // empty bucket, so an area with no live server still gets a row.
            if (serverType != ServerType.CUSTOM) {
                if (dest.contains(serverType.type)) {
                    destMap.put(dest, new ArrayList<>());
                }
            } else {
                if (!dest.contains(ServerType.FREE.type) && !dest.contains(ServerType.VIP.type)) {
                    destMap.put(dest, new ArrayList<>());
                }
            }
        }
        List<VpnServer> servers;
        // With the ipsec protocol candidateServers is preferred over validServers, otherwise the
        // reverse; each falls back to the other when null or empty.
        if (TextUtils.equals(VpnAgent.getInstance(context).getProtocol(), "ipsec")) {
            servers = VpnCache.candidateServers;
            if (servers == null || servers.isEmpty()) {
                servers = VpnCache.validServers;
            }
        } else {
            servers = VpnCache.validServers;
            if (servers == null || servers.isEmpty()) {
                servers = VpnCache.candidateServers;
            }
        }
        for (VpnServer server : servers) {
            if (server.serverType != serverType) {
                continue;
            }
            // A server whose key is not among the loaded areas still gets a bucket of its own
            // here.
            String key = VpnAppUtils.serverKey(server);
            List<VpnServer> serverList = destMap.get(key);
            if (serverList == null) {
                serverList = new ArrayList<>();
            }
            serverList.add(server);
            destMap.put(key, serverList);
        }

        for (List<VpnServer> destList : destMap.values()) {
            // Sorting by VpnServer's natural order makes get(0) below the first server of each
            // area under that order.
            Collections.sort(destList);
        }

        List<VpnServer> resultList = new ArrayList<>();
        boolean placeholder = true;
        // Row cap for the FREE tab by screen height: 2400 is at least 1920 but under 2500 and
        // gives 8, 2560 gives 9, anything under 1920 keeps 7.
        int size = 7;
        int screenHeight = AppHelper.getScreenHeight(AppContext.getInstance());
        if (screenHeight >= 2500) {
            size = 9;
        } else if (screenHeight >= 1920) {
            size = 8;
        }

        // HashMap order is not defined, so which areas fit under the FREE cap depends on iteration
        // order; the sort at the end orders only the kept entries.
        for (String key : destMap.keySet()) {
            List<VpnServer> serverList = destMap.get(key);
            if (serverList != null && serverList.size() > 0) {
                // Other tabs take every area. FREE stops adding once the cap is reached, and a
                // real server skipped that way does not clear placeholder.
                if (serverType != ServerType.FREE || resultList.size() < size) {
                    placeholder = false;
                    resultList.add(serverList.get(0));
                }
            } else {
                VpnServer server;
                // A key such as "US:West" gives name US and area West; "US:vip" gives name US with
                // no area set, and a key with no colon is used whole as the name.
                String[] names = key.split(":");
                if (names.length > 1) {
                    if (!TextUtils.equals(names[1], "vip")) {
                        server = new VpnServer(names[0]);
                        server.area = names[1];
                    } else {
                        server = new VpnServer(names[0]);
                    }
                } else {
                    server = new VpnServer(key);
                }
                server.isVipServer = serverType != ServerType.FREE;
                server.serverType = serverType;
                if (serverType != ServerType.FREE || resultList.size() < size) {
                    resultList.add(server);
                }
            }
        }

        // placeholder is still true only if no real server was added. The list is then emptied for
        // the FREE tab or for a VIP user, while non-VIP users on the VIP and CUSTOM tabs keep the
        // placeholder rows.
        if (placeholder && (serverType == ServerType.FREE || VpnCache.isVip())) {
            resultList.clear();
        }

        Collections.sort(resultList);
        return resultList;
    }

    private void loadPreferences() {
        PrefsManager prefs = PrefsManager.getDefaultInstance();
        country = prefs.getCheckedCountry();
        area = prefs.getCheckedArea();
        showVip = prefs.isCheckedVip();
    }

    /**
     * A connection of type UNIFIED also counts for the VIP tab.
     */
    private boolean isConnectedToType() {
        if (!VpnAgent.getInstance(context).isConnected()) {
            return false;
        }

        ServerType type = VpnAgent.getInstance(context).getConnectedServerType();
        if (type == serverType) {
            return true;
        }
        return type == ServerType.UNIFIED && serverType == ServerType.VIP;
    }

    private List<VpnServer> getServersWithFastest() {
        List<VpnServer> temp = buildServerList();
        // On the VIP tab, entries whose area contains the string checked here move to the front in
        // their sorted order, e.g. [A, N1, B, N2] becomes [N1, N2, A, B].
        if (serverType == ServerType.VIP) {
            List<VpnServer> childList = new ArrayList<>();
            for (VpnServer server : temp) {
                if (server.area.contains("Netflix")) {
                    childList.add(server);
                }
            }
            temp.removeAll(childList);
            temp.addAll(0, childList);
        }
        // The header row goes first only when there is at least one entry, so an emptied list
        // stays empty and shows no header.
        if (temp.size() != 0) {
            VpnServer fastest = new VpnServer();
            fastest.isVipServer = serverType != ServerType.FREE;
            fastest.serverType = serverType;
            fastest.type = VpnServer.TYPE_HEADER;
            fastest.delay = 300;
            temp.add(0, fastest);
        }
        return temp;
    }

    public void refresh() {
        // Preferences and the new list are built off the main thread. The adapter's list changes
        // only in the posted block, together with notifyDataSetChanged, so the ListView never sees
        // a half-built list.
        TaskExecutor.getInstance().execute(() -> {
            loadPreferences();
            List<VpnServer> tempServers = getServersWithFastest();
            new Handler(Looper.getMainLooper()).post(() -> {
                servers.clear();
                servers.addAll(tempServers);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onRefresh();
                }
            });
        });
    }

    @SuppressLint("InflateParams")
    private View bindView(VpnServer server, View convertView) {
        ServerViewHolder holder;
        View contentView;
        // New rows cache their child views in a holder stored as the tag and recycled rows reuse
        // it, so the branches below reset visibility, images and background to clear the previous
        // row's state.
        if (convertView == null) {
            holder = new ServerViewHolder();

            contentView = inflater.inflate(R.layout.layout_server_item, null);
            holder.flagView = contentView.findViewById(R.id.server_item_flag_iv);
            holder.countryView = contentView.findViewById(R.id.server_item_country_tv);
            holder.areaView = contentView.findViewById(R.id.server_item_area_tv);
            holder.signalView = contentView.findViewById(R.id.server_item_signal_iv);
            holder.vipView = contentView.findViewById(R.id.server_item_vip_tv);

            contentView.setTag(holder);
        } else {
            holder = (ServerViewHolder) convertView.getTag();
            contentView = convertView;
        }
        if (TextUtils.isEmpty(server.area)) {
            holder.areaView.setVisibility(View.GONE);
        } else {
            holder.areaView.setVisibility(View.VISIBLE);
            holder.areaView.setText(server.area);
        }
        // type 2 marks the "fastest server" entry put on top of the list
        if (server.type == VpnServer.TYPE_HEADER) {
            holder.flagView.setImageResource(R.drawable.default_flag);
            holder.countryView.setText(context.getString(R.string.text_select_fastest_server));
            holder.vipView.setVisibility(View.INVISIBLE);
            holder.signalView.setVisibility(View.VISIBLE);
            // A VIP header for a non-VIP user shows the badge instead of the signal; otherwise it
            // shows the strongest signal icon.
            if (server.isVipServer && !VpnCache.isVip()) {
                holder.vipView.setVisibility(View.VISIBLE);
                holder.signalView.setVisibility(View.INVISIBLE);
                holder.signalView.setImageBitmap(null);
            } else {
                holder.vipView.setVisibility(View.INVISIBLE);
                holder.signalView.setVisibility(View.VISIBLE);
                holder.signalView.setImageResource(signalIcons[4]);
            }
            // The header is highlighted while connected to this tab's type. Ordinary rows use
            // isSelectedServer, which is false whenever connected, so while connected only the
            // header can be highlighted.
            if (isConnectedToType()) {
                contentView.setBackgroundResource(R.color.color_gray_light);
            } else {
                contentView.setBackgroundResource(R.drawable.selector_server_item);
            }
        } else {

            String countryName = VpnAppUtils.getCountryName(server.flag);

            holder.countryView.setText(countryName);

            try {
                String flag;
                // The flag code is lowercased with Locale.US for the drawable lookup; an empty
                // code shows the default flag, and a lookup error is logged rather than breaking
                // the row.
                if (TextUtils.isEmpty(server.flag)) {
                    flag = null;
                } else {
                    flag = server.flag.toLowerCase(Locale.US);
                }

                if (!TextUtils.isEmpty(flag)) {
                    BitmapDrawable icon = AppHelper.getFlagDrawable(context, flag);
                    holder.flagView.setImageDrawable(icon);

                } else {
                    holder.flagView.setImageResource(R.drawable.default_flag);
                }
            } catch (Throwable e) {
                Crashlytics.logException(e);
            }

            // The signal icon is set first, then hidden and cleared for VIP servers when the user
            // is not VIP.
            int signal = server.getSignal();
            holder.signalView.setImageResource(signalIcons[signal]);

            if (server.isVipServer) {
                if (!VpnCache.isVip()) {
                    holder.vipView.setVisibility(View.VISIBLE);
                    holder.signalView.setVisibility(View.INVISIBLE);
                    holder.signalView.setImageBitmap(null);
                } else {
                    holder.vipView.setVisibility(View.INVISIBLE);
                    holder.signalView.setVisibility(View.VISIBLE);
                    holder.signalView.setImageResource(signalIcons[signal]);
                }
            } else {
                holder.vipView.setVisibility(View.INVISIBLE);
                holder.signalView.setVisibility(View.VISIBLE);
                holder.signalView.setImageResource(signalIcons[signal]);
            }

            if (isSelectedServer(server)) {
                contentView.setBackgroundResource(R.color.color_gray_light);
            } else {
                contentView.setBackgroundResource(R.drawable.selector_server_item);
            }
        }

        return contentView;
    }

    /**
     * Matches the saved choice only while disconnected: the VIP flag must equal showVip, and flag
     * and area must equal country and area ignoring case. E.g. saved "us", "West", false matches a
     * free server with flag "US" and area "west".
     */
    private boolean isSelectedServer(VpnServer server) {
        if (VpnAgent.getInstance(context).isConnected()) {
            return false;
        }

        if (server == null) {
            return false;
        }
        if (server.isVipServer != showVip) {
            return false;
        }
        if (TextUtils.isEmpty(country) || TextUtils.isEmpty(server.flag)) {
            return false;
        }
        if (!server.flag.equalsIgnoreCase(country)) {
            return false;
        }
        if (!server.area.equalsIgnoreCase(area)) {
            return false;
        }
        return true;
    }

    public List<VpnServer> getServers() {
        return servers;
    }

    private static class ServerViewHolder {
        ImageView flagView;
        TextView countryView;
        TextView areaView;
        ImageView signalView;
        TextView vipView;
    }
}
