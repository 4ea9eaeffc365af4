/*
 * Lets the user pick the tunnel protocol with two radio buttons. The starting check comes from
 * VpnAgent.getProtocol before the listener is attached, so setting it calls neither useOpenVpn nor
 * useIpsec. A protocol of ipsec checks the second button; any other value, null included, checks
 * the first.
 */
package com.velvovia.vpn.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RadioGroup;

import co.mellevel.lib.VpnAgent;

import free.vpnunblock.proxy.pro.R;

public class VPNProtocolActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.back_iv).setOnClickListener(v -> finish());

        RadioGroup group = findViewById(R.id.setting_rg);
        String protocol = VpnAgent.getInstance(this).getProtocol();
        if (TextUtils.equals("ipsec", protocol)) {
            group.check(R.id.setting_rb_2);
        } else {
            group.check(R.id.setting_rb_1);
        }
        // Each later change switches the agent at once: the first button selects OpenVPN and the
        // second IPsec.
        group.setOnCheckedChangeListener((group1, checkedId) -> {
            switch (checkedId) {
                case R.id.setting_rb_1:
                    VpnAgent.getInstance(VPNProtocolActivity.this).useOpenVpn();
                    break;
                case R.id.setting_rb_2:
                    VpnAgent.getInstance(VPNProtocolActivity.this).useIpsec();
                    break;
                default:
                    break;
            }
        });
    }
}
