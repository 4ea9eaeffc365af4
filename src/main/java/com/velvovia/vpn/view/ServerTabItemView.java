/*
 * A checkable tab label that shows its title upper-cased and styles it by comparing the title with
 * the VIP-server tab string and with a custom tab name read from VpnPrefs. Checking only stores
 * the flag and mirrors it onto the inner CheckedTextView, which carries the colour state lists.
 */
package com.velvovia.vpn.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.util.AppHelper;

import co.mellevel.lib.storage.VpnPrefs;

import free.vpnunblock.proxy.pro.R;

public class ServerTabItemView extends LinearLayout implements Checkable {
    private CheckedTextView titleView;
    private Context context;
    private boolean checked = false;

    public ServerTabItemView(Context context, CharSequence title) {
        super(context, null);
        this.context = context;
        initView(context, title);
    }

    private void initView(Context context, CharSequence title) {
        LayoutInflater.from(context).inflate(R.layout.server_list_tab_item_layout, this);

        titleView = findViewById(R.id.tab_item_title);
        // Only the shown text is upper-cased; the comparisons below use the title as passed in.
        titleView.setText(title.toString().toUpperCase());

        String tabName = VpnPrefs.getCustomServerTabName(context);
        ImageView imageView = findViewById(R.id.tab_item_img);

        // String.equals matches only when title is itself a String with the same text. The VIP tab
        // shows its image only when a custom tab name is set.
        if (this.context.getString(R.string.network_vip_server).equals(title)) {
            if (TextUtils.isEmpty(tabName)) {
                imageView.setVisibility(GONE);
            } else {
                imageView.setVisibility(VISIBLE);
            }

            titleView.setTextColor(getResources().getColorStateList(R.color.tab_title_text_color));
        } else {
            // The tab named by the custom name gets the extra colour, 6 dp drawable padding and a
            // GONE image; other tabs keep the image INVISIBLE, so it still takes up space.
            if (!TextUtils.isEmpty(tabName) && tabName.equals(title)) {
                titleView.setCompoundDrawablePadding(AppHelper.dpToPx(getContext(), 6.0F));
                titleView.setTextColor(getResources().getColorStateList(R.color.tab_title_text_extra_color));
                imageView.setVisibility(View.GONE);
            } else {
                titleView.setTextColor(getResources().getColorStateList(R.color.tab_title_text_color));
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        titleView.setChecked(checked);
        invalidate();
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
