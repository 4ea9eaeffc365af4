/*
 * Settings screen with an about link and two switches, one for connecting on start and one for
 * notifications. initSwitches loads the saved values into the switches before attaching the shared
 * listener, so setting the starting state neither saves values nor logs events. After that, the
 * auto-connect switch writes PrefsManager and logs an on or off event. The notification switch
 * writes VpnPrefs and passes the same value to ACVpnService through the application context.
 */
package com.velvovia.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.storage.VpnPrefs;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.data.PrefsManager;

import free.vpnunblock.proxy.pro.R;

public class SettingActivity extends ToolbarActivity implements View.OnClickListener {


    @Override
    public void onClick(View view) {
        // The about entry opens AboutActivity and leaves this screen on the back stack; back_iv
        // finishes it.
        if (view.getId() == R.id.textview_about_us) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (view.getId() == R.id.textview_about_us) {
            finish();
        } else if (view.getId() == R.id.back_iv) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initSwitches();
    }

    private void initSwitches() {
        findViewById(R.id.textview_about_us).setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);
        // One listener serves both switches and tells them apart by view id.
        CompoundButton.OnCheckedChangeListener listener = (compoundButton, isChecked) -> {
            if (compoundButton.getId() == R.id.connect_vpn_starts_btn) {
                PrefsManager.getDefaultInstance().setAutoConnect(isChecked);
                StatAgent.onEventWithParam(SettingActivity.this, "stat_2_8_0_auto_connect_vpn_start", isChecked ? "on" : "off");
            }

            if (compoundButton.getId() == R.id.switchNotification) {
                VpnPrefs.setNotificationEnabled(SettingActivity.this, isChecked);
                ACVpnService.setNotificationEnabled(AppContext.getInstance(), isChecked);
            }
        };

        SwitchCompat connectVpnSwitch = findViewById(R.id.connect_vpn_starts_btn);
        SwitchCompat notificationSwitch = findViewById(R.id.switchNotification);

        boolean autoConnectEnabled = PrefsManager.getDefaultInstance().isAutoConnect();
        // Notifications count as enabled when nothing has been stored yet, as true is passed as
        // the default.
        boolean notificationEnabled = VpnPrefs.isNotificationEnabled(this, true);
        connectVpnSwitch.setChecked(autoConnectEnabled);
        notificationSwitch.setChecked(notificationEnabled);

        connectVpnSwitch.setOnCheckedChangeListener(listener);
        notificationSwitch.setOnCheckedChangeListener(listener);
    }
}
