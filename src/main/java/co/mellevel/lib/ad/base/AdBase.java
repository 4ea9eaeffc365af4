package co.mellevel.lib.ad.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.AdPreferences;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of every ad. It holds the tags AdShow and AdGroupLoader set (placement, scene, source), the
 * listener and callback, retry counts, load and show bookkeeping, and the expiry of a loaded ad.
 *
 * Ad types name the same step differently: loading is load(), loadAd() or reload(), readiness is
 * isLoaded(), isAdReady() or isAvailable(), and each type overrides one or two of them. The other
 * names hand the call on to the one the type overrides, so a caller may use any of them. A call
 * that reaches the base through super from an override is bookkeeping only.
 */
public abstract class AdBase {
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A loaded ad is shown within an hour; after that it counts as expired and is loaded again.
     */
    private static final long EXPIRE_MILLIS = 60 * 60 * 1000L;
    private static final String[] STEPS = {"load", "loadAd", "reload", "isAvailable", "isAdReady", "isLoaded"};
    private static final Map<Class<?>, Set<String>> overridden = new ConcurrentHashMap<>();

    protected Context context;
    protected AdEventListener listener;
    protected AdCallback callback;
    /**
     * Set with the listener; a full-screen page tells it when it opens and closes the ad.
     */
    public AdEventListener eventListener;
    public AdEventListener displayListener;
    protected int retryCount = 0;
    protected int maxRetries = 2;

    private String placement;
    private String scene;
    private String source;
    private String configKey;
    private String description;
    private boolean suppressed;
    private long loadedTime;

    // ---- tags ----

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getPlacement() {
        return placement;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * What started the next load: a group key, or "auto_load_after_expired".
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getConfigKey() {
        return configKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A new callback starts unsuppressed; AdShow suppresses the ads after its pick again.
     */
    public void setCallback(AdCallback callback) {
        this.callback = callback;
        this.suppressed = false;
    }

    /**
     * A suppressed ad lost the pick to an earlier one; its failures are not reported to the
     * callback, so they start no fallback loads.
     */
    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
        this.eventListener = listener;
    }

    public void setEventListener(AdEventListener listener) {
        setAdListener(listener);
    }

    public void addAdListener(AdEventListener listener) {
        setAdListener(listener);
    }

    // ---- identity ----

    public String getAdTypeName() {
        return getAdType();
    }

    public String getAdType() {
        return getType();
    }

    public String getType() {
        return null;
    }

    public String getAdUnitId() {
        return getPlacementId();
    }

    public String getPlacementId() {
        return null;
    }

    public boolean isInterstitial() {
        return isFullScreen();
    }

    public boolean isFullScreen() {
        return false;
    }

    // ---- loading ----

    public void load() {
        forward("load");
    }

    public void loadAd() {
        forward("loadAd");
    }

    public void reload() {
        forward("reload");
    }

    /**
     * Loads after delayMs on the main thread. force loads even an ad that is ready or loading; an
     * incremental load leaves such an ad alone, a replacing one (incremental false) loads anew.
     */
    public void scheduleLoad(final boolean force, long delayMs, final boolean incremental) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (force || !incremental || !(isAvailable() || isLoading())) {
                    load();
                }
            }
        }, delayMs);
    }

    public boolean show() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public boolean isLoadBlocked() {
        return isLockedByErrorLimits();
    }

    public boolean isLockedByErrorLimits() {
        return false;
    }

    // ---- readiness ----

    public boolean isAvailable() {
        return isReady("isAvailable");
    }

    public boolean isAdReady() {
        return isReady("isAdReady");
    }

    public boolean isLoaded() {
        return isReady("isLoaded");
    }

    /**
     * True when a loaded ad may be loaded again because it expired.
     */
    public boolean isExpirable() {
        return isExpired();
    }

    protected boolean isExpired() {
        return loadedTime > 0 && System.currentTimeMillis() - loadedTime > EXPIRE_MILLIS;
    }

    protected boolean isUsable() {
        return isExpired();
    }

    // ---- bookkeeping ----

    public void markLoadStarted() {
        report("ad_load_start", null);
    }

    public void trackLoadRequest() {
        markLoadStarted();
    }

    public void requestLoad() {
        markLoadStarted();
    }

    public void markLoadSuccess() {
        loadedTime = System.currentTimeMillis();
        report("ad_load_success", null);
    }

    public void markLoaded() {
        markLoadSuccess();
    }

    /**
     * Counts the show in "show_times", which lets banners that need earlier shows appear.
     */
    public void markShown() {
        countShow();
        report("ad_show", null);
    }

    /**
     * Records a failed load with its error code and tells the waiting callback.
     */
    public void recordError(String code) {
        report("ad_load_failed", code);
        if (callback != null && !suppressed) {
            callback.onAdFailed();
        }
    }

    public void trackError(String code) {
        recordError(code);
    }

    public void reportError(String code) {
        recordError(code);
    }

    public void recordClick() {
        report("ad_click", null);
    }

    public void trackClick() {
        recordClick();
    }

    public void recordImpression() {
        countShow();
        report("ad_impression", null);
    }

    /**
     * Records an impression; true when it was recorded here.
     */
    public boolean trackImpression() {
        recordImpression();
        return true;
    }

    /**
     * Forgets when the ad loaded, so it no longer counts as expired.
     */
    public void clearExpired() {
        loadedTime = 0;
    }

    public void clearExpiredAd() {
        clearExpired();
    }

    public void detachAdView() {
    }

    private void countShow() {
        if (context != null) {
            SharedPreferences prefs = AdPreferences.getPreferences(context);
            prefs.edit().putInt("show_times", prefs.getInt("show_times", 0) + 1).apply();
        }
    }

    private void report(String event, String value) {
        if (context == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(getAdTypeName()));
        params.put("placement", String.valueOf(placement));
        if (!TextUtils.isEmpty(scene)) {
            params.put("scene", scene);
        }
        if (!TextUtils.isEmpty(source)) {
            params.put("source", source);
        }
        if (value != null) {
            params.put("value", value);
        }
        StatAgent.onEventWithParams(context, event, params);
    }

    // ---- dispatch between the names of one step ----

    private boolean overrides(String step) {
        Set<String> steps = overridden.get(getClass());
        if (steps == null) {
            steps = new HashSet<>();
            for (String name : STEPS) {
                try {
                    if (getClass().getMethod(name).getDeclaringClass() != AdBase.class) {
                        steps.add(name);
                    }
                } catch (NoSuchMethodException ignored) {
                }
            }
            overridden.put(getClass(), steps);
        }
        return steps.contains(step);
    }

    private void forward(String step) {
        if (overrides(step)) {
            return;
        }
        if (!"load".equals(step) && overrides("load")) {
            load();
        } else if (!"loadAd".equals(step) && overrides("loadAd")) {
            loadAd();
        } else if (!"reload".equals(step) && overrides("reload")) {
            reload();
        }
    }

    private boolean isReady(String step) {
        if (!overrides(step)) {
            if (!"isAvailable".equals(step) && overrides("isAvailable")) {
                return isAvailable();
            } else if (!"isAdReady".equals(step) && overrides("isAdReady")) {
                return isAdReady();
            } else if (!"isLoaded".equals(step) && overrides("isLoaded")) {
                return isLoaded();
            }
        }
        return loadedTime > 0 && !isExpired();
    }
}
