/*
 * Wraps a Vungle native ad for one placement. loadAd initialises the SDK when needed and then asks
 * it to load. loadCallback marks the load, renders the ad into the bound container when there is
 * one and notifies the listener and callback, while its error path retries or records the failure.
 * bindView chooses the container and refreshViews renders or moves the ad view into it.
 * playAdCallback follows playback: it sets playing, which turns loadAd into a no-op, reports the
 * show, and at the end removes the view and reports any CTA click.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.R;

import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleNativeAd;
import com.vungle.warren.error.VungleException;

import co.mellevel.lib.ad.util.AdPreferences;

public class VungleAd extends BaseNativeAd {
    private String placementId;
    private String tag = "VungleNativeAd";
    private ViewGroup container;
    private VungleNativeAd vungleNativeAd;
    private View ctaView;
    private volatile boolean loading = false;
    private PlayAdCallback playAdCallback;

    /**
     * playAdCallback is built before context is set; it only runs later, during playback.
     */
    public VungleAd(Context context, String placementId) {
        playAdCallback = new PlayAdCallback() {
            @Override
            public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
                AdPreferences.log(tag, "onAdEnd: " + id + "//completed=" + completed + "//isCTAClicked=" + isCTAClicked);
                playing = false;
                // At the end of playback the rendered view leaves the container and the ad object
                // is dropped, so the next refreshViews renders a fresh one; with no container,
                // both are kept.
                if (container != null) {
                    if (ctaView != null) {
                        container.removeView(ctaView);
                        ctaView = null;
                        vungleNativeAd = null;
                    }
                }

                // A CTA click is tracked and reported only when the ad ends.
                if (isCTAClicked) {
                    trackClick();
                    if (listener != null) {
                        listener.onClick();
                    }
                }
            }

            @Override
            public void onAdStart(String id) {
                markShown();
                playing = true;
                if (listener != null) {
                    listener.onShown();
                }

                if (callback != null) {
                    callback.onAdShown();
                }
            }

            @Override
            public void onError(String id, Throwable cause) {
                AdPreferences.log(tag, "play AD onError: " + id + "//" + cause.getMessage());
                playing = false;
                if (cause instanceof VungleException) {
                    int code = ((VungleException) cause).getExceptionCode();
                    // Play error code 4 starts a new load; other codes only clear playing.
                    if (code == 4) {
                        loadAd();
                    }
                }
            }
        };
        this.context = context;
        this.placementId = placementId;
    }

    private LoadAdCallback loadCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
            AdPreferences.log(tag, "onAdLoad: id=" + id + "//" + Vungle.canPlayAd(id));
            // Renders into the container when bindView came first; otherwise bindView renders
            // later.
            markLoaded();
            refreshViews();

            // A success restarts the retry budget.
            retryCount = 0;
            loading = false;
            if (listener != null) {
                listener.onLoaded();
            }
            if (callback != null) {
                callback.onAdReady(VungleAd.this);
            }
        }

        @Override
        public void onError(String id, Throwable cause) {
            AdPreferences.log(tag, "onError: id=" + id + "//" + cause.getMessage());

            // The listener hears onFailed on every error, including those that are retried.
            loading = false;
            if (listener != null) {
                listener.onFailed();
            }

            if (cause instanceof VungleException) {
                int code = ((VungleException) cause).getExceptionCode();
                reportError(String.valueOf(code));
                // Code 20 retries through load() while retryCount is below maxRetries; with
                // maxRetries 2, the third consecutive code-20 error stops retrying.
                if (code == 20) {
                    if (retryCount < maxRetries) {
                        retryCount++;
                        load();
                    }
                } else {
                    // Any other code records its time under placementId/code, such as P1/9 for
                    // placement P1.
                    SharedPreferences.Editor edit = AdPreferences.getPrefs(context).edit()
                            .putLong(getPlacementId() + "/" + code, System.currentTimeMillis());
                    edit.apply();
                }
            }
        }
    };

    /**
     * True from onAdStart until onAdEnd or a play error; loadAd does nothing meanwhile.
     */
    private boolean playing;

    @Override
    public boolean isAvailable() {
        // Available with a view already rendered, even one not in a container, or when the SDK can
        // play the placement.
        return ctaView != null || Vungle.canPlayAd(placementId);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        super.load();
        // Runs both base hooks, since reload() calls super.reload() before loadAd.
        reload();
    }

    @Override
    public void reload() {
        super.reload();
        loadAd();
    }

    public void loadAd() {
        if (playing) return;
        // 初始化/加载
        if (Vungle.isInitialized()) {
            AdPreferences.log(tag, "vungle Load: ");
            // Already initialised: load straight away.
            loading = true;
            Vungle.loadAd(placementId, loadCallback);
        } else {
            // Init uses the vungle_app_id string resource. The load starts only from onSuccess, so
            // an init error leaves loading unchanged and is reported as a failed load.
            Vungle.init(context.getString(R.string.vungle_app_id), context, new InitCallback() {
                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                    AdPreferences.log(tag, "Vungle onAutoCacheAdAvailable: placementId=" + placementId);
                }

                @Override
                public void onError(Throwable throwable) {
                    AdPreferences.log(tag, "Vungle init onError: ");
                    if (listener != null) {
                        listener.onFailed();
                    }
                    reportError(null);
                }

                @Override
                public void onSuccess() {
                    AdPreferences.log(tag, "Vungle init onSuccess: start load");
                    loading = true;
                    Vungle.loadAd(placementId, loadCallback);
                }
            });
        }
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void release() {

    }

    /**
     * Renders a playable ad into the bound container, or moves the rendered one there. The play
     * callback hears its start and end.
     */
    private void refreshViews() {
        if (container == null) {
            return;
        }
        // Renders once per ad object: an existing ctaView is reused until onAdEnd clears it.
        if (ctaView == null && Vungle.canPlayAd(placementId)) {
            vungleNativeAd = Vungle.getNativeAd(placementId, playAdCallback);
            ctaView = vungleNativeAd != null ? vungleNativeAd.renderNativeView() : null;
        }
        // A view has only one parent, so it is detached before being added here.
        if (ctaView != null && ctaView.getParent() != container) {
            if (ctaView.getParent() != null) {
                ((ViewGroup) ctaView.getParent()).removeView(ctaView);
            }
            container.addView(ctaView);
        }
    }

    @Override
    public void bindView(View view) {
        // A non-group view hands over its parent as the container; a view with no parent leaves
        // container null, so nothing is rendered.
        container = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getParent();
        refreshViews();
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public String getType() {
        return "native_vungle";
    }
}
