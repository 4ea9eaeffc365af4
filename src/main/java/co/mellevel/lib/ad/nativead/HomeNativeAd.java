/*
 * Shows house ads listed in the home_ad_config asset as a native ad for one placement. load()
 * queues loadConfig on TaskExecutor, which prunes the picture cache, drops entries whose app is
 * installed or whose show count reached show_times, leaves out the entry picked last, and picks
 * one by ratio weight. That entry's icon and image are then read from the cache folder or handed
 * to the download methods. When every configured bitmap is in, showIfReady notifies the listener
 * and callback through AdBase.mainHandler, after showDelay if one is set. bindView wires clicks
 * into the view tree and counts a show in ad.prefs, which loadConfig clears once its 24-hour
 * window has passed.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.SimpleAdListener;
import co.mellevel.lib.ad.interstitial.HomeInterstitialAd;
import co.mellevel.lib.ad.util.AdPreferences;
import co.mellevel.lib.stat.executor.TaskExecutor;
import co.mellevel.lib.stat.util.AssetUtils;

public class HomeNativeAd extends BaseNativeAd {
    private int showTimes = 2; // 展示的次数：默认同样的内容的广告只展示2次
    /**
     * Opened as a plain link when no package is set; for an app that is not installed, opened only
     * when useTrackUrl is true.
     */
    private String clickUrl;
    private View adView;
    /**
     * content_id of the chosen entry and key of its show counter; reset() leaves it, so the next
     * loadConfig skips that entry.
     */
    private String contentId;
    private String pkgName;
    private String iconName;
    private String imageName;
    private String placementId;
    /**
     * Volatile because loadConfig writes both flags on the TaskExecutor thread while other threads
     * read them.
     */
    private volatile boolean loading = false;
    private volatile boolean adShown = false;
    private boolean disabled = false;
    private boolean useTrackUrl = true;
    // Load成功，延迟多长时间展示
    private int showDelay = 0;
    private long loadTime;

    public int layoutType;

    /**
     * Shared handler for the root view and for each descendant once that descendant is touched.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Nothing to open: return before the listener hears a click or trackClick runs.
            if (TextUtils.isEmpty(pkgName) && TextUtils.isEmpty(clickUrl)) {
                return;
            }

            // App already installed: launch it; without a launch intent nothing opens, yet the
            // listener and trackClick still run.
            if (!TextUtils.isEmpty(pkgName) && AdPreferences.isInstalled(context, pkgName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            } else if (!TextUtils.isEmpty(pkgName)) {
                // Records the click time and content_id under the package name, then opens either
                // the tracking link or the market page.
                SharedPreferences.Editor editor = AdPreferences.getPrefs(context).edit()
                        .putLong(pkgName, System.currentTimeMillis())
                        .putString(pkgName + "_id", contentId);
                editor.apply();

                if (useTrackUrl) {
                    AdPreferences.openUrl(context, clickUrl);
                } else {
                    AdPreferences.openMarket(context, pkgName);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
            if (listener != null) {
                listener.onClick();
            }

            trackClick();
        }
    };

    public HomeNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
        reset();
    }

    /**
     * Posts to AdBase.mainHandler so onLoaded and onAdReady run on that handler's thread rather
     * than on the loader thread.
     */
    private void notifyReady() {
        AdBase.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoaded();
                }
                if (callback != null) {
                    callback.onAdReady(HomeNativeAd.this);
                }
            }
        });
    }

    /**
     * Clears the chosen ad, its bitmaps and flags and restores the defaults, but leaves contentId,
     * placementId, disabled, showDelay and callback.
     */
    private void reset() {
        pkgName = null;
        iconName = null;
        imageName = null;
        adDescription = null;
        iconBitmap = null;
        imageBitmap = null;
        iconUrl = null;
        imageUrl = null;
        title = null;
        clickUrl = null;
        loading = false;
        adShown = false;
        adTitle = null;

        iconListener = null;
        imageListener = null;
        imageLoaded = false;
        iconLoaded = false;

        layoutType = -1;

        // listener is cleared as well, so after reload() no listener added before it remains.
        listener = null;
        showTimes = 2;
        useTrackUrl = true;
    }

    public void setDelay(int delaySeconds) {
        showDelay = delaySeconds;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String getType() {
        return "native_home";
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        if (disabled) {
            return false;
        }

        if (isExpired()) {
            return false;
        }

        // Nothing to show when neither URL is set; parseConfig stores missing keys as empty
        // strings, which isEmpty also catches.
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        // 没有icon时，过窄的图片不展示
        if (!(this instanceof HomeInterstitialAd)
                && TextUtils.isEmpty(iconUrl)
                && imageLoaded
                && imageBitmap != null
                && (float) imageBitmap.getWidth() / imageBitmap.getHeight() < 0.85F) {
            // Reached when no icon is configured and the decoded image is narrow: 400x600 gives
            // 0.67 < 0.85 and is refused, while 600x600 gives 1.0 and passes. HomeInterstitialAd
            // instances skip this check.
            return false;
        }

        // 如果icon加载失败，但是icon还有信息的话，则不显示icon；如果icon连配置都没有的话，则显示
        if (!adShown || !TextUtils.isEmpty(imageUrl) && !imageLoaded || !TextUtils.isEmpty(iconUrl) && !iconLoaded) {
            // Needs a picked entry and a loaded bitmap for each URL that is set; an empty URL
            // needs no bitmap, so an image-only ad is ready once its image decodes.
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        super.load();

        if (disabled) {
            return;
        }

        if (isExpired()) {
            clearExpired();
            setSource("auto_load_after_expired");
        }

        // A chosen ad is kept; reload() clears adShown through reset() to force a new pick.
        if (adShown) {
            return;
        }

        loading = true;
        loadTime = System.currentTimeMillis();
        loadConfig();
        requestLoad();
    }

    @Override
    public void reload() {
        super.reload();
        if (disabled) {
            return;
        }

        reset();
        load();
    }

    /**
     * Chooses an entry on the TaskExecutor thread and starts its bitmap loads; with no eligible
     * entry nothing is chosen and no bitmap load starts.
     */
    private void loadConfig() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                long prevShowTime = prefs.getLong("pref_home_ad_show_time", 0);
                // 超过24小时，重置展示次数
                if (System.currentTimeMillis() - prevShowTime > 24 * 60 * 60 * 1000) {
                    // More than 24 hours since the window stamp written by recordShow: all of
                    // ad.prefs is cleared, zeroing every content's count. With no stamp yet, the
                    // default 0 makes this true.
                    prefs.edit().clear().apply();
                }

                JSONObject jsonObject = AssetUtils.readJsonAsset("home_ad_config");

                if (jsonObject != null) {
                    try {
                        cleanCache(jsonObject);
                        // A placement-specific array wins when getConfigKey names one present in
                        // the asset; otherwise home_ad is used.
                        String configKey = getConfigKey();
                        JSONArray adJsonArray;
                        if (!TextUtils.isEmpty(configKey) && jsonObject.has(configKey)) {
                            adJsonArray = jsonObject.getJSONArray(configKey);
                        } else {
                            adJsonArray = jsonObject.getJSONArray("home_ad");
                        }

                        // 按条件过滤：应用已安装或展示次数已满则不展示
                        JSONArray array = new JSONArray();
                        // Entries survive only if their app is not installed and their count is
                        // below their show_times; an entry with an empty content_id is never
                        // limited.
                        for (int i = 0; i < adJsonArray.length(); i++) {
                            JSONObject obj = adJsonArray.getJSONObject(i);

                            String pkgName = obj.optString("app_pkg_name");
                            // 先看是否已安装该应用
                            if (!TextUtils.isEmpty(pkgName) && AdPreferences.isInstalled(context, pkgName)) {
                                continue;
                            }

                            String contentId = obj.optString("content_id");
                            showTimes = obj.optInt("show_times", 2);
                            if (!TextUtils.isEmpty(contentId) && prefs.getInt(contentId, 0) >= showTimes) {
                                continue;
                            }
                            array.put(obj);
                        }

                        // No survivor: clear loading here, since the return skips the assignment
                        // at the end.
                        if (array.length() == 0) {
                            loading = false;
                            return;
                        }

                        // The entry with the current contentId is left out, so a reload moves to
                        // another entry; if it was the only survivor, no entry is chosen.
                        JSONArray configArray = new JSONArray();
                        int sum = 0;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            if (!TextUtils.equals(contentId, obj.optString("content_id"))) {
                                sum += obj.optInt("ratio", 100);
                                configArray.put(obj);
                            }
                        }

                        // 按ratio权重随机选择一个广告
                        Random random = new Random(System.currentTimeMillis());
                        // Weighted pick with ratio defaulting to 100: ratios 100, 50, 50 give sum
                        // 200 and value 0..199. Cumulative totals 100, 150, 200 select the first
                        // entry for 0..100, the second for 101..150 and the third for 151..199.
                        // All ratios 0 give value 0, which picks the first entry.
                        int value = sum <= 0 ? 0 : random.nextInt(sum);
                        int current = 0;
                        for (int i = 0; i < configArray.length(); i++) {
                            JSONObject obj = configArray.getJSONObject(i);
                            current += obj.optInt("ratio", 100);
                            if (value <= current) {
                                parseConfig(obj);
                                // adShown is set before the bitmap loads because isAvailable,
                                // checked in showIfReady, requires it.
                                adShown = true;
                                loadCachedIcon();
                                loadImage();
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Runs after a pick, no pick or a swallowed exception; downloads may still be
                // pending, so loading covers only the choosing step.
                loading = false;
            }
        };
        TaskExecutor.getInstance().execute(runnable);
    }

    /**
     * Uses cache/pic/imageName when the file exists, decoding it on the calling thread; otherwise
     * creates the folder and starts the download on AdBase.mainHandler.
     */
    private void loadImage() {
        if (TextUtils.isEmpty(imageName) || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        final String path = context.getCacheDir().getPath() + "/pic/";
        final String fullPath = path + imageName;
        if (new File(fullPath).exists()) {
            try {
                imageBitmap = BitmapFactory.decodeFile(fullPath);
                imageLoaded = true;
                markLoaded();
                showIfReady();
            } catch (OutOfMemoryError error) {
                imageLoaded = false;
            }
        } else {
            File dir = new File(path);
            dir.mkdirs();

            AdBase.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ensureListener();
                    downloadImage(fullPath);
                }
            });
        }
    }

    /**
     * Icon counterpart of loadImage.
     */
    private void loadCachedIcon() {
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(iconUrl)) {
            return;
        }

        final String path = context.getCacheDir().getPath() + "/pic/";
        final String fullPath = path + iconName;
        if (new File(fullPath).exists()) {
            iconBitmap = BitmapFactory.decodeFile(fullPath);
            iconLoaded = true;
            showIfReady();
        } else {
            File dir = new File(path);
            dir.mkdirs();
            AdBase.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ensureListener();
                    downloadIcon(fullPath);
                }
            });
        }
    }

    /**
     * Called from bindView: marks the show and adds one to the content's count in ad.prefs.
     */
    private void recordShow() {
        markShown();

        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences prefs = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            long prevShowTime = prefs.getLong("pref_home_ad_show_time", 0);
            int times = prefs.getInt(contentId, 0) + 1;
            // The first show after a 24-hour window ends stamps a new window start; later shows
            // only raise the count. With show_times 2, two binds hide the entry until loadConfig
            // clears the file.
            if (System.currentTimeMillis() - prevShowTime > 24 * 60 * 60 * 1000) {
                prefs.edit()
                        .putLong("pref_home_ad_show_time", System.currentTimeMillis())
                        .putInt(contentId, times)
                        .apply();
            } else {
                prefs.edit()
                        .putInt(contentId, times)
                        .apply();
            }
        }

        // For HomeInterstitialAd instances the shown callbacks are not fired here.
        if (!(this instanceof HomeInterstitialAd)) {
            if (listener != null) {
                listener.onShown();
            }
            if (callback != null) {
                callback.onAdShown();
            }
        }
    }

    private void ensureListener() {
        if (listener == null) {
            addAdListener(new SimpleAdListener() {
                @Override
                public void onFailed() {
                    super.onFailed();
                    reset();
                }
            });
        }
    }

    /**
     * Detaches the click handlers from the bound tree; unbindClicks runs while adView still names
     * the root, which it skips.
     */
    @Override
    public void release() {
        if (adView != null) {
            adView.setOnClickListener(null);
            unbindClicks(adView);
            adView = null;
        }
    }

    /**
     * Does nothing until isAvailable is true, so calls made before the last needed bitmap arrives
     * have no effect.
     */
    void showIfReady() {
        if (isAvailable()) {
            if (showDelay > 0) {
                // Waits out what is left of showDelay: showDelay 3 with the load 1200 ms ago posts
                // notifyReady after 1800 ms; 3000 ms or more gone means it fires at once.
                long timeDiff = showDelay * 1000L - (System.currentTimeMillis() - loadTime);
                if (timeDiff > 0) {
                    AdBase.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyReady();
                        }
                    }, timeDiff);
                } else {
                    notifyReady();
                }
            } else {
                notifyReady();
            }
        }
    }

    private void unbindClicks(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                unbindClicks(viewGroup.getChildAt(i));
            }
        }

        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }

    /**
     * Descendants are not made clickable up front; each gets a touch listener that attaches
     * clickListener on its first ACTION_DOWN.
     */
    private void bindClicks(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int count = viewGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                bindClicks(viewGroup.getChildAt(i));
            }
        }

        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setOnClickListener(clickListener);
                    }
                    // Returning false leaves the touch to the view's own handling, which can then
                    // fire the click listener just set.
                    return false;
                }
            });
        }
    }

    @Override
    public void bindView(View view) {
        adView = view;

        adView.setOnClickListener(clickListener);
        bindClicks(adView);

        recordShow();
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    /**
     * Deletes cached pictures that no entry still needs. Entries come from every array in the
     * asset, not just this placement's, and entries for installed apps are ignored.
     */
    private void cleanCache(JSONObject jsonObject) {
        JSONArray adJsonArray = new JSONArray();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray itemArray = jsonObject.optJSONArray(key);
            if (itemArray != null) {
                for (int i = 0; i < itemArray.length(); i++) {
                    try {
                        adJsonArray.put(itemArray.get(i));
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }
        }
        String path = context.getCacheDir().getPath() + "/pic/";
        File dir = new File(path);

        File[] dirs = dir.listFiles();
        List<String> validNameList = new ArrayList<>();

        if (dirs != null && dirs.length > 0) {
            for (int i = 0; i < adJsonArray.length(); i++) {
                try {
                    JSONObject obj = adJsonArray.getJSONObject(i);
                    String pkgName = obj.optString("app_pkg_name");
                    // 应用安装了
                    if (!TextUtils.isEmpty(pkgName) && AdPreferences.isInstalled(context, pkgName)) {
                        continue;
                    }

                    String iconName = obj.optString("icon_name");
                    String imageName = obj.optString("image_name");

                    if (!TextUtils.isEmpty(iconName) && validNameList.indexOf(iconName) == -1) {
                        validNameList.add(iconName);
                    }

                    if (!TextUtils.isEmpty(imageName) && validNameList.indexOf(imageName) == -1) {
                        validNameList.add(imageName);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            // 删除无用的缓存
            for (File file : dirs) {
                String fileName = file.getName();
                boolean valid = false;
                for (String name : validNameList) {
                    if (fileName.contains(name)) {
                        valid = true;
                        break;
                    }
                }

                // 缓存文件不在list中
                if (!valid) {
                    // A file survives if its name contains any kept name; with none kept, for
                    // instance when every app is installed, all files are deleted.
                    file.delete();
                }
            }
        }
    }

    /**
     * Copies the chosen entry into the fields; optString yields an empty string for a missing key,
     * which the isEmpty checks treat like null.
     */
    private void parseConfig(JSONObject obj) {
        pkgName = obj.optString("app_pkg_name");
        iconName = obj.optString("icon_name");
        imageName = obj.optString("image_name");

        adTitle = obj.optString("ad_name");
        adDescription = obj.optString("ad_desc");

        iconUrl = obj.optString("icon_url");
        imageUrl = obj.optString("image_url");
        title = obj.optString("action");
        clickUrl = obj.optString("ad_click");

        contentId = obj.optString("content_id");

        layoutType = obj.optInt("layout_type", -1);

        useTrackUrl = obj.optBoolean("use_track_url", true);
    }
}
