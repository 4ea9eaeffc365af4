/*
 * Full-screen dialog shown while a VPN connection is in progress, driving several animations until
 * the result is known. onStart() registers a VPN listener and starts a 20-second sector progress
 * animator, a plane keyframe animation and handler messages. Those messages start the ripple once
 * the layout is measured and then cycle five dots every 600 ms. If the progress animator runs to
 * its end, the attempt counts as a retry and the connection is dropped. On connect, the success
 * layout flips, an ad or the ripple shrink is shown, and the dialog dismisses. dismiss()
 * unregisters the listener, removes pending dot and ripple messages and cancels the progress
 * animator without firing its end callback.
 */
package app.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.animation.FlipAnimation;
import app.listener.EmptyVpnListener;
import app.util.AppHelper;
import app.util.ToastHelper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdGroupLoader;
import co.mellevel.lib.ad.AdShow;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.storage.VpnCache;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.velvovia.vpn.activity.ConnectActivity;
import com.velvovia.vpn.activity.FullNativeAdActivity;
import com.velvovia.vpn.data.AppState;
import com.velvovia.vpn.view.ColorRippleView;
import com.velvovia.vpn.view.SectorProgressView;

import free.vpnunblock.proxy.pro.R;

/**
 * 显示正在连接的dialog
 */

@SuppressLint("AnimatorKeep")
public class ConnectingDialog extends AppCompatDialog implements View.OnClickListener {

    private Context context;
    private SectorProgressView progressView;
    private Animator progressAnimator;
    private ColorRippleView rippleView;
    //连接倒计时时间
    private int progressDuration = 20 * 1000;
    private ShimmerFrameLayout shimmerLayout;
    private RelativeLayout countdownLayout;
    private RelativeLayout successLayout;
    private ImageView successFlag;
    private ConnectListener connectListener;
    private boolean connectedAdsLoaded;
    private ImageView planeView;
    private RelativeLayout connectingDescLayout;
    private ImageView phoneIcon;
    private ImageView dot1, dot2, dot3, dot4, dot5;
    private ImageView connectFlag;
    /**
     * Set 200 ms after onStart(). Countdown taps within 8 seconds of that moment show a toast
     * instead of cancelling. While it is still 0, the difference from the current time exceeds
     * 8000, so a tap cancels.
     */
    private long tapGuardTime = 0;

    /**
     * Inflates the layout, binds the views and stretches the window to the display's full width
     * and height. It also points the VPN notification at the connect screen.
     */
    public ConnectingDialog(Context context) {
        super(context, R.style.FullScreenDialog);
        this.context = context;
        setContentView(R.layout.dialog_vpn_connecting);
        bindViews();
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        layoutParams.height = display.getHeight();
        layoutParams.width = display.getWidth();
        getWindow().setAttributes(layoutParams);

        setupNotification();
    }

    @Override
    public void dismiss() {
        // This stops VPN callbacks, a pending ripple setup and the dot loop before the window goes
        // away.
        VpnAgent.getInstance(context).removeListener(vpnListener);
        removeMessage(handler, MSG_INIT_RIPPLE_ANIMATION);
        removeMessage(handler, MSG_UPDATE_DOT);
        // The ripple is reset and the plane animated back to its starting offset so the next
        // onStart() begins from the same positions.
        rippleView.reset();
        planeView.animate().translationX(0).translationY(0);
        shimmerLayout.stopShimmerAnimation();
        if (progressAnimator != null) {
            // Listeners are removed before cancel() because cancel() would fire onAnimationEnd.
            // That would count a retry and disconnect the VPN during an ordinary dismiss.
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back always cancels the attempt as a manual cancel. It disconnects only if the dialog is
        // still showing.
        cancelConnecting(true);
        if (tapGuardTime > 0) {
            tapGuardTime = 0;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_countdown) {
            // Only a tap more than 8000 ms after the stamp set in onStart() cancels; earlier taps
            // show the retry toast.
            if (System.currentTimeMillis() - tapGuardTime > 8000) {
                cancelConnecting(true);
            } else {
                ToastHelper.showLongToast(context, R.string.is_connecting_retry);
            }
        }
    }

    private int screenWidth = 0;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeListener() in dismiss(), so callbacks only arrive while the dialog is
        // shown.
        VpnAgent.getInstance(context).addListener(vpnListener);

        // Builds a new progress animator on every start, so the listener added below is attached
        // to this run's animator only.
        initProgress();

        // Both the connecting flag and the success flag use the current server's flag, or default
        // images when no server is set.
        if (AppState.getCurrentServer() != null) {
            BitmapDrawable flag = AppHelper.getFlagDrawable(context, AppState.getCurrentServer().flag);
            connectFlag.setImageDrawable(flag);
            successFlag.setImageDrawable(flag);
        } else {
            connectFlag.setImageResource(R.drawable.ic_default_falg_white);
            successFlag.setImageResource(R.drawable.default_flag);
        }

        successLayout.setVisibility(View.INVISIBLE);
        connectingDescLayout.setVisibility(View.INVISIBLE);
        // The ripple cannot start until the countdown layout has a measured size. The handler
        // keeps retrying until it does.
        handler.sendEmptyMessage(MSG_INIT_RIPPLE_ANIMATION);

        phoneIcon.setImageResource(R.drawable.ic_phone);
        screenWidth = planeView.getResources().getDisplayMetrics().widthPixels;
        // screenWidth must be set before createPlaneAnimator(), which reads it to size the
        // keyframes.
        createPlaneAnimator(planeView).start();

        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressView.setVisibility(View.VISIBLE);
                shimmerLayout.setVisibility(View.VISIBLE);
                shimmerLayout.startShimmerAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AppState.setRetryCount(AppState.getRetryCount() + 1);
                cancelConnecting(false);
                AppState.setConnectedTime(VpnAgent.getInstance(context).getConnectedTime(AppState.getCurrentServer()));
            }
        });
        progressAnimator.start();
        // Stamps the tap guard 200 ms after start; countdown taps are refused for 8 seconds from
        // then.
        handler.postDelayed(() -> tapGuardTime = System.currentTimeMillis(), 200);
    }

    private EmptyVpnListener vpnListener = new EmptyVpnListener() {

        @Override
        public void onConnecting(VpnServer server) {
            super.onConnecting(server);
            // Non-VIP users get the disconnected-ad group loaded as soon as connecting begins.
            if (!VpnCache.isVip()) {
                AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(context);
                builder.setConfigKey("vpn_disconnected");
                builder.setScene(AppHelper.getCurrentFlag());
                builder.build().loadGroup();
            }
        }

        @Override
        public void onConnected(VpnServer server) {
            ConnectingDialog.this.startFlipAnimation();
            loadConnectedAds();
        }

        @Override
        public long measurePing(VpnServer server) {
            // A ping measurement also triggers the connected-ad load. The loaded flag keeps this
            // from loading the group twice.
            loadConnectedAds();
            return super.measurePing(server);
        }
    };

    /**
     * Stops the connecting visuals and flips the success layout onto itself. Listeners are removed
     * before cancel() so the progress end callback does not disconnect the VPN that just
     * connected.
     */
    private void startFlipAnimation() {
        connectingDescLayout.setVisibility(View.INVISIBLE);
        shimmerLayout.stopShimmerAnimation();
        shimmerLayout.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }

        // 同一个视图前后翻转
        final FlipAnimation flipAnimation = new FlipAnimation(successLayout, successLayout);
        // The constructor hides its "to" view; shown again so the flip of this one view runs.
        successLayout.setVisibility(View.VISIBLE);
        successLayout.startAnimation(flipAnimation);
        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The result ad is handled as soon as the flip begins. If an ad is shown,
                // showResultAd() cancels this animation.
                showResultAd(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Each repeat switches the flip duration between 1000 ms and 600 ms.
                if (flipAnimation.getDuration() == 1000) {
                    flipAnimation.setDuration(600);
                } else {
                    flipAnimation.setDuration(1000);
                }
            }
        });
    }

    private void initProgress() {
        progressView = findViewById(R.id.view_sector_progress);
        progressView.setPercent(0);
        progressView.setStartAngle(0);
        progressView.setFgColor(ContextCompat.getColor(context, R.color.white));
        progressView.setBgColor(ContextCompat.getColor(context, R.color.vpn_connecting_color));
        progressView.setVisibility(View.GONE);
        // Animates the view's "percent" property by name through its setter, from 0 to 100 over
        // progressDuration. The view stays GONE until the animator's start callback shows it.
        progressAnimator = ObjectAnimator.ofFloat(progressView, "percent", 0, 100)
                .setDuration(progressDuration);
    }

    private void bindViews() {
        rippleView = findViewById(R.id.view_ripple);
        shimmerLayout = findViewById(R.id.layout_shimmer);
        // The shimmer sweeps for 1000 ms and then waits 1000 ms before repeating.
        shimmerLayout.setRepeatDelay(1000);
        shimmerLayout.setDuration(1000);
        countdownLayout = findViewById(R.id.layout_countdown);
        successLayout = findViewById(R.id.layout_success);
        successFlag = findViewById(R.id.iv_success_flag);
        planeView = findViewById(R.id.iv_plane);
        connectingDescLayout = findViewById(R.id.layout_connecting_desc);
        phoneIcon = findViewById(R.id.iv_phone);
        dot1 = findViewById(R.id.iv_dot1);
        dot2 = findViewById(R.id.iv_dot2);
        dot3 = findViewById(R.id.iv_dot3);
        dot4 = findViewById(R.id.iv_dot4);
        dot5 = findViewById(R.id.iv_dot5);
        connectFlag = findViewById(R.id.connect_dlg_flag_iv);
        // Only the countdown layout is clickable; onClick() ignores every other view id.
        countdownLayout.setOnClickListener(this);
    }

    private void loadConnectedAds() {
        // VIP users never load the connected-ad group.
        if (VpnCache.isVip()) {
            return;
        }

        // connectedAdsLoaded is never reset, so one dialog instance loads the connected group only
        // once.
        if (connectedAdsLoaded) {
            return;
        }
        connectedAdsLoaded = true;
        AdGroupLoader.AdLoaderBuilder builder = new AdGroupLoader.AdLoaderBuilder(context);
        builder.setConfigKey("vpn_connected");
        builder.setScene(AppHelper.getCurrentFlag());
        builder.build().loadGroup();
    }

    /**
     * Sets the intent and title used by the VPN notification.
     */
    private void setupNotification() {
        Intent intent = new Intent(context, ConnectActivity.class);
        // NEW_TASK lets the connect screen start from the notification, outside an activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and FLAG_IMMUTABLE: the notification receives a fixed intent that cannot
        // be altered when it is sent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        VpnAgent.getInstance(context).setNotificationIntent(pendingIntent);
        VpnAgent.getInstance(context).setNotificationTitle(context.getString(R.string.app_name));
    }

    /**
     * Index of the dot to highlight next, kept in the range 0 to 4 by updateDots().
     */
    private int dotIndex = 0;

    private static final int MSG_CLOSE = 4;
    private static final int MSG_SHOW_SUCCESS = 1;
    private static final int MSG_INIT_RIPPLE_ANIMATION = 0;
    private static final int MSG_UPDATE_DOT = 2;
    /**
     * A Handler built with only a callback uses the looper of the thread that creates the dialog.
     * Every message therefore runs on that thread, and the callback returns false for all of them.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @SuppressWarnings("ConstantConditions")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_SUCCESS:
                    if (rippleView != null) {
                        // The ripple shrinks first, and the dialog is dismissed only when the
                        // shrink ends.
                        rippleView.startShrink();
                        rippleView.setShrinkListener(() -> dismiss());
                    }
                    break;
                case MSG_CLOSE:
                    dismiss();
                    break;
                case MSG_UPDATE_DOT:
                    updateDots();
                    break;
                case MSG_INIT_RIPPLE_ANIMATION:
                    // A width of 0 means the layout has not been measured yet. The message is
                    // re-posted every 100 ms until it has a size.
                    if (countdownLayout.getWidth() == 0) {
                        handler.sendEmptyMessageDelayed(MSG_INIT_RIPPLE_ANIMATION, 100);
                    } else {
                        Rect outRect = new Rect();
                        countdownLayout.getGlobalVisibleRect(outRect);
                        // The ripple grows from the centre of the countdown layout in screen
                        // coordinates.
                        rippleView.setStartX(outRect.centerX());
                        rippleView.setStartY(outRect.centerY());
                        rippleView.startExpand();
                        rippleView.setExpandListener(animTopPos -> {
                            // As the ripple's top edge moves past the description layout's y
                            // position, the description becomes visible.
                            if (animTopPos >= connectingDescLayout.getY()) {
                                connectingDescLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        // Starts the dot cycle only after the ripple has started.
                        handler.sendEmptyMessage(MSG_UPDATE_DOT);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private void updateDots() {
        // Each step selects one dot and clears the one before it, wrapping around. At index 4,
        // dot5 is selected and dot4 cleared; the index becomes 5 % 5 = 0. The next step selects
        // dot1 and clears dot5.
        if (dotIndex == 0) {
            dot1.setImageResource(R.drawable.ic_dot_progress_selected);
            dot5.setImageResource(R.drawable.ic_dot_progress_normal);
        } else if (dotIndex == 1) {
            dot2.setImageResource(R.drawable.ic_dot_progress_selected);
            dot1.setImageResource(R.drawable.ic_dot_progress_normal);
        } else if (dotIndex == 2) {
            dot3.setImageResource(R.drawable.ic_dot_progress_selected);
            dot2.setImageResource(R.drawable.ic_dot_progress_normal);
        } else if (dotIndex == 3) {
            dot4.setImageResource(R.drawable.ic_dot_progress_selected);
            dot3.setImageResource(R.drawable.ic_dot_progress_normal);
        } else if (dotIndex == 4) {
            dot5.setImageResource(R.drawable.ic_dot_progress_selected);
            dot4.setImageResource(R.drawable.ic_dot_progress_normal);
        }
        dotIndex++;
        dotIndex %= 5;
        // The cycle re-posts itself every 600 ms until dismiss() removes the pending message.
        handler.sendEmptyMessageDelayed(MSG_UPDATE_DOT, 600);
    }

    private void showResultAd(final Animation animation) {
        if (VpnCache.isVip()) {
            // With no ad to show, the ripple shrink and dismiss run instead.
            handler.sendEmptyMessage(MSG_SHOW_SUCCESS);
            return;
        }
        // For non-VIP users the dialog's context must be a FragmentActivity, or this cast throws.
        AdShow.Builder builder = new AdShow.Builder((FragmentActivity) context);
        builder.setPlacements("connected");
        builder.setScene(AppHelper.getCurrentFlag());
        AdBase ad = builder.build().getAd();
        if (ad == null) {
            handler.sendEmptyMessage(MSG_SHOW_SUCCESS);
            return;
        } else if (ad instanceof BaseNativeAd && !(ad instanceof HomeInterstitialAd)) {
            Intent intent = new Intent(context, FullNativeAdActivity.class);
            intent.putExtra("placement", "connected");
            context.startActivity(intent);
        } else {
            ad.show();
        }
        // After an ad is shown, the flip is stopped, the listener is told, and the dialog closes
        // 800 ms later. The ripple shrink is skipped.
        animation.cancel();
        if (connectListener != null) {
            connectListener.onAdShown();
        }
        handler.sendEmptyMessageDelayed(MSG_CLOSE, 800);
    }

    private ObjectAnimator createPlaneAnimator(View planeView) {
        // The plane moves right by the full screen width and up by half of it, along eight
        // keyframes over 1000 ms. With screenWidth 1080, at fraction 0.26 it is at x = 324 and y =
        // -(1080 / 2) * 0.4 = -216.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(planeView,
                PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                        Keyframe.ofFloat(0f, 0),
                        Keyframe.ofFloat(0.1f, screenWidth * 0.1f),
                        Keyframe.ofFloat(0.26f, screenWidth * 0.3f),
                        Keyframe.ofFloat(0.42f, screenWidth * 0.4f),
                        Keyframe.ofFloat(0.58f, screenWidth * 0.6f),
                        Keyframe.ofFloat(0.74f, screenWidth * 0.8f),
                        Keyframe.ofFloat(0.9f, screenWidth * 0.9f),
                        Keyframe.ofFloat(1, screenWidth)
                ),
                PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y,
                        Keyframe.ofFloat(0f, 0),
                        Keyframe.ofFloat(0.1f, -screenWidth / 2 * 0.1f),
                        Keyframe.ofFloat(0.26f, -screenWidth / 2 * 0.4f),
                        Keyframe.ofFloat(0.42f, -screenWidth / 2 * 0.55f),
                        Keyframe.ofFloat(0.58f, -screenWidth / 2 * 0.7f),
                        Keyframe.ofFloat(0.74f, -screenWidth / 2 * 0.95f),
                        Keyframe.ofFloat(0.9f, -screenWidth / 2),
                        Keyframe.ofFloat(1f, -screenWidth / 2)
                )
        );
        animator.setDuration(1000);
        return animator;
    }

    private void cancelConnecting(boolean manual) {
        // The connecting state is set to the manual flag even when the dialog is no longer
        // showing. Disconnect and dismiss happen only while it is showing.
        AppState.setConnecting(manual);
        if (!isShowing()) {
            return;
        }
        VpnAgent.getInstance(context).disconnect();
        dismiss();
    }

    private void removeMessage(Handler handler, int what) {
        // Pending messages with this code are removed only if any are queued.
        if (handler.hasMessages(what)) {
            handler.removeMessages(what);
        }
    }

    public void setConnectListener(ConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    /**
     * Receives onAdShown() once a connected-screen ad has been displayed and the dialog is about
     * to close.
     */
    public interface ConnectListener {
        void onAdShown();
    }
}
