/*
 * Keeps decoded images in memory keyed by URL and fetches missing ones over HTTP on one background
 * thread. getDrawableOrLoad is the entry point: a hit returns at once, while a miss returns null
 * and queues a single download for that URL. Results are stored and announced on the main thread,
 * so callers refresh in the listener callback or ask again later. The cache, the loading set and
 * the listeners are shared by every user of the default instance.
 */
package de.rendavia.mticket.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import androidx.annotation.MainThread;

import de.rendavia.mticket.common.LogCat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Memory cache of images loaded by URL, such as payment logos. A miss starts a download in the
 * background; listeners hear on the main thread when the drawable is there.
 */
public class UrlDrawableCache {

    public interface Listener {
        @MainThread
        void onDrawableLoaded(String url, Drawable drawable);
    }

    private static final String TAG = "UrlDrawableCache";
    /**
     * No sizeOf is given to the LruCache, so this counts drawables, not bytes.
     */
    private static final int MAX_ENTRIES = 32;
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 30000;

    private static UrlDrawableCache sDefault;

    /**
     * Taken from the application context so the cache keeps no activity alive.
     */
    private final Resources mResources;
    private final LruCache<String, Drawable> mCache = new LruCache<>(MAX_ENTRIES);
    private final Set<String> mLoading = new HashSet<>();
    /**
     * Copy-on-write lets a listener add or remove itself while listeners are being notified.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * One thread, so downloads run one after another in request order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UrlDrawableCache(Context context) {
        mResources = context.getApplicationContext().getResources();
    }

    /**
     * Only the first call creates the instance and later contexts are ignored; getDefault returns
     * null until this has run.
     */
    public static synchronized void initDefault(Context context) {
        if (sDefault == null) {
            sDefault = new UrlDrawableCache(context);
        }
    }

    public static synchronized UrlDrawableCache getDefault() {
        return sDefault;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * @return the cached drawable, or null while it is being loaded (or failed to load).
     */
    public synchronized Drawable getDrawableOrLoad(final String url) {
        Drawable drawable = mCache.get(url);
        // add returns false if the URL is already queued, so repeated calls during a download
        // start no second one.
        if (drawable == null && mLoading.add(url)) {
            mExecutor.execute(() -> load(url));
        }
        return drawable;
    }

    private void load(final String url) {
        final Bitmap bitmap = download(url);
        // The cache and the set change on the main thread under the lock, and listeners are called
        // after the lock is released.
        mMainHandler.post(() -> {
            Drawable drawable = null;
            synchronized (UrlDrawableCache.this) {
                // A failed URL stays marked as loading, so it is not requested again and again.
                if (bitmap != null) {
                    drawable = new BitmapDrawable(mResources, bitmap);
                    mCache.put(url, drawable);
                    mLoading.remove(url);
                }
            }
            if (drawable != null) {
                for (Listener listener : mListeners) {
                    listener.onDrawableLoaded(url, drawable);
                }
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Any status other than 200 counts as a failure and yields null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogCat.w(TAG, "download() status " + connection.getResponseCode() + " for " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream gives null for data it cannot decode, which load treats the same as
                // a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException | RuntimeException e) {
            LogCat.stackTrace(TAG, "download() failed for " + url, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
