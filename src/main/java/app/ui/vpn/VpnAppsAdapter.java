/*
 * Lists apps with a switch that is on when the app's key is not in the set of packages that bypass
 * the VPN. The set is loaded once in the constructor and edited in place by each switch change,
 * which then writes the whole set back through VpnPrefs. setApps replaces the list and rebinds
 * every row.
 */
package app.ui.vpn;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.storage.VpnPrefs;

import com.velvovia.vpn.data.AppInfo;

import free.vpnunblock.proxy.pro.R;

import java.util.List;
import java.util.Set;

public class VpnAppsAdapter extends RecyclerView.Adapter<VpnAppsAdapter.AppViewHolder> {

    private Context context;
    private Set<String> bypassPackages;
    private List<AppInfo> list;

    public VpnAppsAdapter(Context context) {
        this.context = context;
        this.bypassPackages = VpnPrefs.getBypassVpnPackages(this.context);
    }

    public void setApps(List<AppInfo> apps) {
        this.list = apps;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Shows no rows until setApps supplies a list.
        return list == null ? 0 : list.size();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_apps_vpn, parent, false);
        return new AppViewHolder(root);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        AppInfo appInfo = list.get(position);
        holder.nameView.setText(appInfo.getName());
        holder.iconView.setImageDrawable(appInfo.getIcon());
        // a recycled holder still carries the listener of the app bound before
        holder.switchView.setOnCheckedChangeListener(null);
        // Checked state is derived from the set on every bind, e.g. a package in the set shows its
        // switch off.
        if (bypassPackages.contains(appInfo.getDescription())) {
            holder.switchView.setChecked(false);
        } else {
            holder.switchView.setChecked(true);
        }
        holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Packages are keyed by getDescription(), both for the set and for the analytics
                // value. A checked switch means the app uses the VPN, so it leaves the bypass set.
                bypassPackages.remove(appInfo.getDescription());
                StatAgent.onEventWithKeyValue(context, "vpn_protect_enable", "package_name", appInfo.getDescription());
            } else {
                // Turning the switch off only adds to the set; the analytics event is sent for
                // enabling alone.
                bypassPackages.add(appInfo.getDescription());
            }
            // Saved on each change, whichever way the switch moved.
            VpnPrefs.setBypassVpnPackages(context, bypassPackages);
        });
    }


    /**
     * Holds the row's name, icon and switch views, found once at creation.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final ImageView iconView;
        public final SwitchCompat switchView;

        public AppViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.apps_name);
            iconView = itemView.findViewById(R.id.apps_icon);
            switchView = itemView.findViewById(R.id.apps_switch);
        }
    }
}
