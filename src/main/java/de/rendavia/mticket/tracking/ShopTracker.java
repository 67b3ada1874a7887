package de.rendavia.mticket.tracking;

import android.app.Activity;

/**
 * Abstract class/interface for Tracker. The concrete class can contain for example the
 * MatomoTracker.
 * <p>
 * For concrete implementation looks at the {@link MatomoAccessor#createForBackend(Context, Backend)}
 * method.
 */
public abstract class ShopTracker {

    /**
     * Identifies the tracker; subclasses pass a fixed tag through the constructor and it never
     * changes afterwards.
     */
    private final String mTag;

    public ShopTracker(final String tag) {
        mTag = tag;
    }

    public final String getTag() {
        return mTag;
    }

    /**
     * Each event method receives a category or title; wrappers may rewrite these strings before
     * forwarding.
     */
    public abstract void trackPageEvent(Activity activity, String pageTitle);

    public abstract void trackListItemEvent(String category, String itemTitle);

    public abstract void trackButtonEvent(String title);

    public abstract void trackButtonEvent(String category, String buttonTitle);

    public abstract void trackCartEvent(String category, TrackingProduct trackingProduct);

    public abstract void trackSaleEvent(String category, TrackingCart trackingCart);

    public abstract void trackErrorEvent(String category, String errorDetail);
}
