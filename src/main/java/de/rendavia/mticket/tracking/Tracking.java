/*
 * Keeps a per-backend cache of ShopTracker objects behind a process-wide default instance that
 * init creates. getTracker reads the active backend's key. On a cache miss it asks MatomoAccessor
 * for a tracker when the library check passes, falls back to StubShopTracker, wraps the result in
 * InternalTracker and caches it. init must run before getTracker, because getDefault returns null
 * until then. Access to the cache is synchronized on the Tracking instance.
 */
package de.rendavia.mticket.tracking;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.matomo.MatomoAccessor;

import java.util.Map;

/**
 * Static trackers to use in the application without any get() calls.
 */
@SuppressWarnings({"hiding", "unused"})
public class Tracking {

    public static final String TRACKER_EXTERNAL_CUSTOM = "external.custom";
    private static Tracking sDefault;

    // Keyed by backend key. ArrayMap is not thread-safe, and the two methods that touch it are
    // both synchronized.
    private final Map<String, ShopTracker> mTrackers;

    private final Context mContext;

    public Tracking(final Context context) {
        mTrackers = new ArrayMap<>();
        mContext = context;
    }

    private ShopTracker createShopTracker(final Backend backend) {
        ShopTracker tracker = null;

        // Stays null when the library check fails, and getCurrentTracker then substitutes the
        // stub.
        if (MatomoAccessor.libraryCheck(mContext)) {
            tracker = MatomoAccessor.createForBackend(mContext, backend);
        }

        return tracker;
    }

    @NonNull
    private synchronized ShopTracker getCurrentTracker() {
        final Backend backend = BackendManager.getActiveBackend();
        ShopTracker tracker = mTrackers.get(backend.getKey());
        if (tracker == null) {
            tracker = createShopTracker(backend);
            if (tracker == null) {
                tracker = StubShopTracker.INSTANCE;
            }

            // Real trackers and the stub are both wrapped, so every entry created here gets the
            // prefix. The prefix is read once, from the backend that is active at this moment.
            tracker = new InternalTracker(tracker);
            mTrackers.put(backend.getKey(), tracker);
        }

        return tracker;
    }

    public static Tracking getDefault() {
        return sDefault;
    }

    // Throws NullPointerException if init has not been called yet.
    public static ShopTracker getTracker() {
        return getDefault().getCurrentTracker();
    }

    // Only the first call creates the instance, and later calls with another context are ignored.
    public static synchronized void init(final Context context) {
        if (sDefault == null) {
            // The context is held strongly.
            sDefault = new Tracking(context);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public synchronized void setTrackerForBackend(String backend, ShopTracker tracker) {
        if (backend == null) {
            throw new IllegalArgumentException("backend == null");
        }

        if (tracker == null) {
            tracker = StubShopTracker.INSTANCE;
        }

        mTrackers.put(backend, tracker);
    }

    /**
     * A wrapper for a custom ShopTracker that automatically prepends the string from
     * getTrackerEventPrefix of the current backend to every category or action the tracker is called with.
     */
    private static class InternalTracker extends ShopTracker {

        /**
         * Fixed when the wrapper is constructed and never refreshed. For example, prefix "shop_"
         * turns page title "Cart" into "shop_Cart".
         */
        private String prefix;
        private ShopTracker mTracker;

        InternalTracker(ShopTracker tracker) {
            super(TRACKER_EXTERNAL_CUSTOM);
            mTracker = tracker;
            prefix = BackendManager.getActiveBackend().getTrackerEventPrefix();
        }

        @Override
        public void trackPageEvent(Activity activity, String pageTitle) {
            mTracker.trackPageEvent(activity, prefix + pageTitle);
        }

        @Override
        public void trackListItemEvent(String category, String itemTitle) {
            mTracker.trackListItemEvent(prefix + category, itemTitle);
        }

        @Override
        public void trackButtonEvent(String title) {
            mTracker.trackButtonEvent(prefix + title);
        }

        @Override
        public void trackButtonEvent(String category, String buttonTitle) {
            mTracker.trackButtonEvent(prefix + category, buttonTitle);
        }

        @Override
        public void trackCartEvent(String category, TrackingProduct trackingProduct) {
            mTracker.trackCartEvent(prefix + category, trackingProduct);
        }

        @Override
        public void trackSaleEvent(String category, TrackingCart trackingCart) {
            mTracker.trackSaleEvent(prefix + category, trackingCart);
        }

        @Override
        public void trackErrorEvent(String category, String errorDetail) {
            mTracker.trackErrorEvent(prefix + category, errorDetail);
        }
    }
}
