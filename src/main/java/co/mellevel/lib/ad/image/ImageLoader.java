/*
 * Loads ad icons and pictures into bitmaps through a static two-thread pool and an 8 MB LRU memory
 * cache. load is the core: it answers from the cache or runs fetch on the pool, caches a decoded
 * bitmap and posts the outcome to the main handler. The ImageView helpers wrap it with a
 * placeholder, a fallback image and a URL tag that keeps a reused view from showing a stale
 * result. fetch picks the source from the URL prefix.
 */
package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.AdBase;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the icons and pictures of ads: http(s) URLs, bundled assets (file:///android_asset/...)
 * and local files, off the main thread, kept in a small memory cache. Results arrive on the main
 * thread.
 */
public class ImageLoader {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * The limit is in bytes, since sizeOf returns each bitmap's byte count, so 8 * 1024 * 1024
     * holds about eight 1 MB bitmaps before the least recently used one is evicted.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * An empty URL and a cache hit answer at once on the calling thread; only fetched results are
     * posted to the main thread. A failed fetch is not cached, so the next call tries again, and
     * two calls for the same uncached URL both fetch.
     */
    public static void load(final Context context, final String url, final ImageLoadCallback callback) {
        if (TextUtils.isEmpty(url)) {
            callback.onFailed();
            return;
        }
        Bitmap cached = cache.get(url);
        if (cached != null) {
            callback.onLoaded(cached);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(context, url);
                if (bitmap != null) {
                    cache.put(url, bitmap);
                }
                AdBase.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            callback.onLoaded(bitmap);
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Icons use the same drawable as placeholder and fallback; pictures switch to a default image
     * on failure.
     */
    public static void loadIcon(Context context, String url, ImageView view) {
        into(context, url, view, R.drawable.ad_load_icon, R.drawable.ad_load_icon);
    }

    public static void loadImage(Context context, String url, ImageView view) {
        into(context, url, view, R.drawable.native_ad_load_image, R.drawable.native_ad_default_image);
    }

    public static void loadHouseIcon(Context context, String url, ImageView view) {
        loadIcon(context, url, view);
    }

    /**
     * Shows the placeholder until the bitmap arrives; a view bound to another URL meanwhile keeps
     * its new one.
     */
    private static void into(Context context, final String url, final ImageView view, int placeholder, final int fallback) {
        if (view == null) {
            return;
        }
        // The tag must be set before load, since a cache hit calls back within load itself.
        view.setTag(R.id.ad_image_url, url);
        view.setImageResource(placeholder);
        load(context, url, new ImageLoadCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                // Skips the result when the view was bound to another URL in the meantime, as a
                // recycled list row would be.
                if (TextUtils.equals(url, (String) view.getTag(R.id.ad_image_url))) {
                    view.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailed() {
                if (TextUtils.equals(url, (String) view.getTag(R.id.ad_image_url))) {
                    view.setImageResource(fallback);
                }
            }
        });
    }

    private static Bitmap fetch(Context context, String url) {
        InputStream in = null;
        HttpURLConnection connection = null;
        try {
            if (url.startsWith(ASSET_PREFIX)) {
                in = context.getAssets().open(url.substring(ASSET_PREFIX.length()));
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Connect and read each time out after 15 seconds, bounding how long one of the
                // two pool threads is held.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
            }
            // decodeStream returns null for data it cannot decode, which load reports as a
            // failure, like any exception or OutOfMemoryError caught below.
            return BitmapFactory.decodeStream(in);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        } finally {
            // The stream and the connection are released on every path, including failures.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
