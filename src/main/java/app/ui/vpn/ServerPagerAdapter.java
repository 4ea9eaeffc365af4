/*
 * Builds a fixed set of ServerListView pages once, in the constructor, one per ServerType: a
 * CUSTOM page first when VpnPrefs holds a custom tab name, then FREE and VIP. FREE comes ahead of
 * VIP for a user who is not VIP at that moment. getPageTitle mirrors the same order, and the other
 * public methods forward refresh, reload, VIP-layout and ad calls to the stored pages. Each page
 * object is the view itself, so instantiateItem adds and returns the stored view, destroyItem
 * removes it, and isViewFromObject compares identity.
 */
package app.ui.vpn;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import app.listener.ServerSelectListener;

import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.storage.VpnPrefs;

import com.google.android.gms.ads.AdView;
import com.velvovia.vpn.view.ServerListView;

import free.vpnunblock.proxy.pro.R;

public class ServerPagerAdapter extends PagerAdapter {
    private final boolean hasCustom;
    private ServerListView[] pages;
    /**
     * Read once at construction, so a later change in VIP status keeps the old order until a new
     * adapter is made.
     */
    private boolean freeFirst;
    private Context context;

    public ServerPagerAdapter(Context context, ServerSelectListener listener) {
        this.context = context;
        this.freeFirst = !VpnCache.isVip();
        this.hasCustom = hasCustomServers();

        if (hasCustom) {
            pages = new ServerListView[3];
            if (freeFirst) {
                pages[0] = new ServerListView(context, listener, ServerType.CUSTOM);
                pages[1] = new ServerListView(context, listener, ServerType.FREE);
                pages[2] = new ServerListView(context, listener, ServerType.VIP);
            } else {
                pages[0] = new ServerListView(context, listener, ServerType.CUSTOM);
                pages[1] = new ServerListView(context, listener, ServerType.VIP);
                pages[2] = new ServerListView(context, listener, ServerType.FREE);
            }
        } else {
            pages = new ServerListView[2];
            if (!VpnCache.isVip()) {
                pages[0] = new ServerListView(context, listener, ServerType.FREE);
                pages[1] = new ServerListView(context, listener, ServerType.VIP);
            } else {
                pages[0] = new ServerListView(context, listener, ServerType.VIP);
                pages[1] = new ServerListView(context, listener, ServerType.FREE);
            }
        }
    }

    private boolean hasCustomServers() {
        String name = VpnPrefs.getCustomServerTabName(context);
        return !TextUtils.isEmpty(name);
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // E.g. with a custom tab and freeFirst true, positions 0, 1 and 2 are the custom name,
        // free and VIP; without one and with freeFirst false, 0 is VIP and 1 is free.
        if (hasCustom) {
            if (pos == 0) {
                return VpnPrefs.getCustomServerTabName(context);
            }

            if (freeFirst) {
                return pos == 1 ? context.getString(R.string.network_free_server) : context.getString(R.string.network_vip_server);
            } else {
                return pos == 1 ? context.getString(R.string.network_vip_server) : context.getString(R.string.network_free_server);
            }
        }

        if (freeFirst) {
            return pos == 0 ? context.getString(R.string.network_free_server) : context.getString(R.string.network_vip_server);
        } else {
            return pos == 0 ? context.getString(R.string.network_vip_server) : context.getString(R.string.network_free_server);
        }
    }

    public void stopRefreshing() {
        for (ServerListView servers : pages) {
            servers.setRefreshing(false);
        }
    }

    public void hideVipLayouts() {
        // Acts on positions 0 and 1 only; with a custom tab these are the custom page and the
        // second tab.
        pages[0].hideVipLayout();
        pages[1].hideVipLayout();
    }

    public void reloadServers() {
        for (ServerListView servers : pages) {
            servers.reloadServers();
        }
    }

    public void startRefreshing() {
        for (ServerListView servers : pages) {
            servers.setRefreshing(true);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        viewGroup.addView(pages[i]);
        return pages[i];
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object view) {
        // The page stays in pages, so a later instantiateItem adds the same view again.
        viewGroup.removeView(pages[i]);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    public void setAd(AdView ad) {
        // Also limited to positions 0 and 1.
        pages[0].addAdFooter(ad);
        pages[1].addAdFooter(ad);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


}
