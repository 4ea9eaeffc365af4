/*
 * Shows a house ad for one promoted app, taken from LanriViaManager, and closes the page when none
 * is returned. populateAd fills the name, text, icon and picture and gives a two-child
 * ViewSwitcher the same button text. A Handler flips that switcher every switchInterval ms between
 * onStart and onStop. A tap on the root or on the switcher stores the tap time in the ad prefs,
 * opens the download URL or the market page, and reports the click.
 */
package com.velvovia.vpn.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.lanrivia.LanriViaManager;
import app.util.AppHelper;

import co.mellevel.lib.ad.util.AdUtils;

import com.bumptech.glide.Glide;

import free.vpnunblock.proxy.pro.R;

public class LanriViaActivity extends BaseActivity {

    private ViewSwitcher adSwitcher;
    private TextView titleText;
    private TextView contentText;
    private ImageView iconView;

    /**
     * Milliseconds between switcher flips; 800 ms gives about five flips every four seconds.
     */
    private long switchInterval = 800;

    private LanriViaManager.LanriViaInfo lanriVia;

    private void bindViews() {
        contentText = findViewById(R.id.tv_ad_content);
        iconView = findViewById(R.id.iv_ad_icon);
        picView = findViewById(R.id.iv_ad_pic);
        titleText = findViewById(R.id.tv_ad_title);
        adSwitcher = findViewById(R.id.ad_button);
        adSwitcher.setOnClickListener(adClickListener);

        View rootView = findViewById(R.id.root_view);
        rootView.setOnClickListener(adClickListener);
    }

    private View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The timestamp is stored per promoted package, under its package name followed by
            // "_custom_scene".
            AdUtils.getPrefs(getApplicationContext()).edit()
                    .putLong(lanriVia.packageName + "_custom_scene", System.currentTimeMillis())
                    .apply();

            // A non-empty download URL takes priority; otherwise the market page for the package
            // opens.
            if (!TextUtils.isEmpty(lanriVia.download)) {
                AdUtils.openDownloadUrl(getApplicationContext(), lanriVia.download);
            } else {
                AppHelper.openMarket(LanriViaActivity.this, lanriVia.packageName);
            }

            lanriVia.reportClick();
        }
    };

    private void populateAd() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(lanriVia.name);
        }

        // Packages whose name contains the checked substring keep the layout's own title and text.
        if (!lanriVia.packageName.contains("turbovpn")) {
            contentText.setText(lanriVia.adText);
            titleText.setText(lanriVia.name);
        }

        View popView = getLayoutInflater().inflate(R.layout.switcher_ad_pop, null);
        View pushView = getLayoutInflater().inflate(R.layout.switcher_ad_push, null);

        // Both switcher children show the same button text.
        TextView popText = popView.findViewById(R.id.textviewAd);
        popText.setText(lanriVia.btnText);
        TextView pushText = pushView.findViewById(R.id.textviewAd);
        pushText.setText(lanriVia.btnText);

        // Both children are added before showNext, so the second one shows first and the runnable
        // alternates from there.
        adSwitcher.addView(popView);
        adSwitcher.addView(pushView);
        adSwitcher.showNext();

        Glide.with(this)
                .load(lanriVia.icon)
                .into(iconView);
        Glide.with(this)
                .load(lanriVia.pic)
                .into(picView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_ad);

        bindViews();
        // The handler must exist before onStart posts the switch runnable.
        handler = new Handler();

        lanriVia = LanriViaManager.getAdInfo("");
        // With no ad info the page closes before anything is reported or populated.
        if (lanriVia == null) {
            finish();
            return;
        }

        lanriVia.reportShown();
        populateAd();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Removing pending callbacks first keeps repeated onStart calls from stacking several flip
        // loops.
        handler.removeCallbacks(switchRunnable);
        handler.postDelayed(switchRunnable, switchInterval);
    }

    @Override
    protected void onStop() {
        super.onStop();

        handler.removeCallbacks(switchRunnable);
    }

    private Handler handler;
    private Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            adSwitcher.showNext();

            // The runnable reposts itself, so flipping goes on until onStop removes it.
            handler.postDelayed(this, switchInterval);
        }
    };

    private ImageView picView;
}
