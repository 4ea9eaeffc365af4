/*
 * Share screen offering a direct share to the app named by the whatsapp_package_name resource and
 * a general chooser, both built from AppHelper.createShareIntent. The direct option is made
 * visible only when that package is installed. Each share click logs an event under
 * pro_1_0_0_user_share, then starts the intent through startShare.
 */
package com.velvovia.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.util.AppHelper;

import co.mellevel.lib.stat.StatAgent;

import free.vpnunblock.proxy.pro.R;

public class ShareActivity extends ToolbarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        initViews();
    }

    /**
     * Failures from startActivity, such as no activity matching the intent, are printed and leave
     * this screen open.
     */
    private void startShare(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        TextView whatsappView = findViewById(R.id.tv_whatsapp_share);
        TextView moreView = findViewById(R.id.tv_more_share);

        whatsappView.setOnClickListener(this);
        moreView.setOnClickListener(this);
        findViewById(R.id.back_iv).setOnClickListener(this);

        if (AppHelper.isPackageInstalled(this, getResources().getString(R.string.whatsapp_package_name))) {
            whatsappView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // A fresh intent is built on every click, so the package set for the direct share never
        // reaches the chooser case.
        Intent targetShareIntent = AppHelper.createShareIntent(this);
        switch (v.getId()) {
            case R.id.tv_whatsapp_share:
                // Limiting the intent to one package sends it straight to that app with no
                // chooser.
                targetShareIntent.setPackage(getResources().getString(R.string.whatsapp_package_name));
                StatAgent.onEventWithKeyValue(this, "pro_1_0_0_user_share", "action", "click_whatsapp");
                startShare(targetShareIntent);
                break;
            case R.id.tv_more_share:
                Intent intent = Intent
                        .createChooser(targetShareIntent, "Tell your friends");
                StatAgent.onEventWithKeyValue(this, "pro_1_0_0_user_share", "action", "click_more");
                startShare(intent);
                break;
            case R.id.back_iv:
                finish();
                break;
            default:
                break;
        }
    }
}
