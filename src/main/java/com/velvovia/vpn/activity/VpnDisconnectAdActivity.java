/*
 * Dialog-style screen shown before a VPN disconnect. Non-VIP users see a native ad for the
 * will_disconnect placement. Both buttons finish the screen: one disconnects and the other
 * cancels. closeAction records how the screen closed and is reported once in onDestroy. Cached
 * disconnect-ad settings decide whether back is ignored and whether the ad appears after a 300 ms
 * delay. VIP users get no ad and can close the screen by touching outside it.
 */
package com.velvovia.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.AppHelper;
import app.util.DisconnectAdCache;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.storage.VpnCache;

import com.velvovia.vpn.view.DisconnectNativeAdView;

import free.vpnunblock.proxy.pro.R;

public class VpnDisconnectAdActivity extends ToolbarActivity {
    private DisconnectNativeAdView adView;
    private ConstraintLayout topView;
    private View bottomDivider;
    private TextView disconnectButton;
    private TextView cancelButton;
    private VpnAgent vpnAgent;
    /**
     * Stays "other" when the screen closes by back, an outside touch or the system, since only the
     * buttons overwrite it.
     */
    private String closeAction = "other";

    @Override
    public void onBackPressed() {
        // Back is ignored only when cached settings exist and set backBlock; with no cached
        // settings it closes normally.
        if (DisconnectAdCache.getDisconnectAd() == null || !DisconnectAdCache.getDisconnectAd().backBlock) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Outside touches are ignored by default; initAd turns them back on only for VIP users.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_disconnect_ad);
        initViews();
        initAd();
    }

    private void initViews() {
        cancelButton = findViewById(R.id.cancel_button);
        disconnectButton = findViewById(R.id.disconnect_button);
        adView = findViewById(R.id.disconnect_ad_view);
        topView = findViewById(R.id.disconnect_top_view);

        cancelButton.setOnClickListener(clickListener);
        disconnectButton.setOnClickListener(clickListener);
        bottomDivider = findViewById(R.id.bottom_divider);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void initAd() {
        // Fetched before the VIP check because the disconnect button uses it in both cases.
        vpnAgent = VpnAgent.getInstance(this);
        if (!VpnCache.isVip()) {
            AdShow.Builder adBuilder = new AdShow.Builder(this);
            adBuilder.setPlacements("will_disconnect");
            adBuilder.setScene(AppHelper.getCurrentFlag());
            AdBase ad = adBuilder.build().getAd();
            // A positive closeIconDelay delays the ad by 300 ms. In both paths, only a successful
            // showAd switches to the rounded white top and shows the divider.
            if (DisconnectAdCache.getDisconnectAd() != null
                    && DisconnectAdCache.getDisconnectAd().closeIconDelay > 0)
                adView.postDelayed(() -> {
                    if (adView.showAd("will_disconnect", (BaseNativeAd) ad)) {
                        topView.setBackgroundResource(R.drawable.shape_white_top_corner);
                        bottomDivider.setVisibility(View.VISIBLE);
                    }
                }, 300);
            else if (adView.showAd("will_disconnect", (BaseNativeAd) ad)) {
                topView.setBackgroundResource(R.drawable.shape_white_top_corner);
                bottomDivider.setVisibility(View.VISIBLE);
            }
        } else {
            setFinishOnTouchOutside(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.onDestroy();

        // Runs once per screen; a button click has already set closeAction before it called
        // finish.
        StatAgent.onEventWithKeyValue(this, "disconnect_dialog_show", "action", closeAction);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the ad view to retry on every resume, including the first one right after onCreate.
        adView.retryShow();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.disconnect_button) {
                // The disconnect is only sent while connected, but closeAction becomes
                // "disconnect" either way.
                if (vpnAgent.isConnected()) {
                    vpnAgent.disconnect();
                }
                closeAction = "disconnect";
            } else if (id == R.id.cancel_button) {
                // Cancel reloads the ad view and hands RESULT_CANCELED back to the caller.
                adView.reload();
                closeAction = "cancel";
                setResult(RESULT_CANCELED);
            }

            finish();
        }
    };
}
