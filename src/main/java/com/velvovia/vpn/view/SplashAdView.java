/*
 * A splash screen that shows one native ad under a skip countdown, then opens ConnectActivity and
 * finishes the host Activity. A Handler message with what 1 ticks once a second to update the skip
 * text, starts a background ad group load when one second is left, and navigates at zero; tapping
 * skip or close navigates at once. Admob and Facebook ads attach their own layouts into
 * customAdLayout, while other ads fill adLayout's fixed views, and all of them share adListener,
 * which on a click stops the countdown and swaps skip for close. The context must be an Activity,
 * and a FragmentActivity for showPendingAd.
 */
package com.velvovia.vpn.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentActivity;

import app.util.AppHelper;

import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.image.AdImageLoader;
import co.mellevel.lib.ad.base.AdEventListener;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAd;

import com.velvovia.vpn.activity.ConnectActivity;

import free.vpnunblock.proxy.pro.R;

public class SplashAdView extends ConstraintLayout implements View.OnClickListener {

    private TextView skipText;
    private ImageView closeImage;
    private ImageView adPicImage;
    private ImageView adIconImage;
    private TextView appNameText;
    private TextView descText;
    private TextView actionText;
    private Context context;
    private FrameLayout adChoiceLayout;
    private RelativeLayout adLayout;
    private FrameLayout customAdLayout;
    private ContentLoadingProgressBar progressBar;
    private ViewGroup.LayoutParams adLayoutParams;
    /**
     * Seconds left. setAdTime replaces it with milliseconds divided by 1000, so 2500 ms becomes 2.
     */
    private int countdown = 3;
    private BaseNativeAd currentAd;
    private boolean clicked;

    /**
     * Each tick with countdown above zero shows the value, decrements it and schedules the next
     * tick. Example from 3: it shows 3, 2 and 1 a second apart, the preload starts right after 2
     * is shown, and the tick after 1 finds 0 and navigates, about three seconds after the first
     * tick.
     */
    private Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (countdown > 0) {
                    String text = context.getString(R.string.skip_splash, countdown);
                    skipText.setText(text);
                    countdown--;
                    countdownHandler.sendEmptyMessageDelayed(1, 1000);

                    if (countdown == 1) {
                        preloadForegroundAds();
                    }
                } else {
                    goToConnect();
                }
            }
            return false;
        }
    });

    /**
     * A click stops the countdown, shows the progress bar in place of the action text and close in
     * place of skip, so the user leaves by tapping close; clicked lets showPendingAd fetch a new
     * ad later.
     */
    private AdEventListener adListener = new SimpleAdListener() {
        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (currentAd instanceof AdmobNativeAd) {
                currentAd.reload();
            }
        }

        @Override
        public void onClick() {
            clicked = true;
            currentAd.release();
            if (!(currentAd instanceof AdmobNativeAd)) {
                currentAd.reload();
            }

            actionText.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
            countdownHandler.removeMessages(1);
            skipText.setVisibility(INVISIBLE);
            closeImage.setVisibility(VISIBLE);
        }
    };

    public SplashAdView(Context context) {
        this(context, null);
    }

    public SplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.splash_skip_tv
        || id == R.id.splash_close_iv) {
            goToConnect();
        }
    }

    /**
     * 设置广告倒计时的时间
     *
     * @param adTimeValue 时间，单位毫秒
     */
    public void setAdTime(int adTimeValue) {
        // Removing queued ticks first stops two chains from running at once, and the new chain
        // starts right away. A value under 1000 gives 0, so the first tick navigates.
        this.countdown = adTimeValue / 1000;
        countdownHandler.removeMessages(1);
        countdownHandler.sendEmptyMessage(1);
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_splash_ad, this, true);
        skipText = findViewById(R.id.splash_skip_tv);
        closeImage = findViewById(R.id.splash_close_iv);
        closeImage.setOnClickListener(this);
        skipText.setOnClickListener(this);
        adPicImage = findViewById(R.id.ad_pic_iv);
        adIconImage = findViewById(R.id.splash_ad_icon_iv);
        appNameText = findViewById(R.id.splash_ad_app_name_tv);
        descText = findViewById(R.id.splash_ad_desc_tv);
        actionText = findViewById(R.id.splash_ad_action_tv);
        progressBar = findViewById(R.id.progressForwarding);
        adChoiceLayout = findViewById(R.id.adChoiceLayout);
        adLayout = findViewById(R.id.ad_layout);
        adLayoutParams = adLayout.getLayoutParams();
        customAdLayout = findViewById(R.id.custom_ad_layout);

        String text = context.getString(R.string.skip_splash, countdown);
        skipText.setText(text);
        // The countdown starts as soon as the view is built, before any ad is shown.
        countdownHandler.sendEmptyMessage(1);
    }

    public void showAd(BaseNativeAd nativeAd) {
        // A missing or unready ad is ignored, so the current content and the countdown carry on.
        if (nativeAd == null || !nativeAd.isAdReady()) {
            return;
        }
        // Admob and Facebook ads get their own layouts. Other types are bound into adLayout.
        if (nativeAd instanceof AdmobNativeAd) {
            renderAdmobAd(nativeAd);
        }  else if (nativeAd instanceof FacebookNativeAd) {
            renderFacebookAd(nativeAd);
        } else {
            adChoiceLayout.removeAllViews();
            // bindAdContent releases the previous currentAd before it is replaced below.
            bindAdContent(nativeAd);
            clicked = false;
            currentAd = nativeAd;
            nativeAd.setAdListener(adListener);
        }
    }

    private void bindAdContent(BaseNativeAd nativeAd) {
        adLayout.setVisibility(VISIBLE);
        progressBar.setVisibility(INVISIBLE);
        actionText.setVisibility(VISIBLE);

        appNameText.setText(nativeAd.adTitle);
        actionText.setText(nativeAd.title);
        if (!TextUtils.isEmpty(nativeAd.adDescription)) {
            descText.setText(nativeAd.adDescription);
        } else {
            descText.setText("");
        }

        if (!TextUtils.isEmpty(nativeAd.adDescription)) {
            descText.setText(nativeAd.adDescription);
            descText.setVisibility(View.VISIBLE);
        } else {
            descText.setVisibility(View.INVISIBLE);
        }

        AdImageLoader.loadIcon(context, nativeAd.iconUrl, adIconImage);
        AdImageLoader.loadImage(context, nativeAd.imageUrl, adPicImage);

        // Removes any click listener left on the ad area before the new ad binds its view.
        adLayout.setOnClickListener(null);

        if (currentAd != null) {
            currentAd.release();
        }

        // A FacebookNativeAd binds only the action text; any other type binds the whole adLayout.
        if (nativeAd instanceof FacebookNativeAd) {
            nativeAd.bindView(actionText);
        } else {
            nativeAd.bindView(adLayout);
        }
    }

    private void renderFacebookAd(BaseNativeAd nativeAd) {
        // Both containers are emptied so no views from an earlier ad remain.
        adLayout.removeAllViews();
        customAdLayout.removeAllViews();
        FacebookNativeAd facebookAd = (FacebookNativeAd) nativeAd;
        facebookAd.attachTo(customAdLayout, R.layout.fb_splash_native_layout);
        facebookAd.setAdListener(adListener);
        currentAd = nativeAd;
        clicked = false;
    }

    private void preloadForegroundAds() {
        AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(context);
        builder.setConfigKey("back_to_foreground_connected");
        builder.setScene(AppHelper.getCurrentFlag());

        // Loads the ad group configured under back_to_foreground_connected for the current flag;
        // nothing is shown here.
        builder.build().loadGroup();
    }

    public void showPendingAd() {
        // Only after a click on the ad does it ask AdShow for a new splash-placement ad, which
        // again goes through showAd's readiness check.
        if (!clicked) {
            return;
        }

        AdShow.Builder builder = new AdShow.Builder((FragmentActivity) context);
        builder.setPlacements("splash");
        builder.setScene(AppHelper.getCurrentFlag());
        showAd((BaseNativeAd) builder.build().getAd());
    }

    private void renderAdmobAd(BaseNativeAd nativeAd) {
        adLayout.removeAllViews();
        customAdLayout.removeAllViews();
        AdmobNativeAd admobAd = (AdmobNativeAd) nativeAd;
        // The Admob view gets the layout params captured from adLayout in initViews.
        admobAd.attachWithLayoutParams(customAdLayout, adLayoutParams);
        currentAd = nativeAd;
        nativeAd.setAdListener(adListener);
        clicked = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The splash screen is gone, so a pending tick must not open ConnectActivity.
        countdownHandler.removeMessages(1);
    }

    private void goToConnect() {
        // Clears queued ticks so the countdown cannot start ConnectActivity a second time.
        countdownHandler.removeMessages(1);
        context.startActivity(new Intent(context, ConnectActivity.class));
        ((Activity) context).finish();
    }
}
