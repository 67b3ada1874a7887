/*
 * A ShopTracker that does nothing: every tracking method has an empty body. Tracking uses the
 * shared INSTANCE when no concrete tracker can be built for a backend, and when
 * setTrackerForBackend receives null, so a tracker lookup never yields null.
 */
package de.rendavia.mticket.tracking;

import android.app.Activity;

public class StubShopTracker extends ShopTracker {

    private static final String TAG = "StubShopTracker";

    public static final StubShopTracker INSTANCE = new StubShopTracker();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private StubShopTracker() {
        super(TAG);
    }

    @Override
    public void trackPageEvent(Activity activity, String pageTitle) {
    }

    @Override
    public void trackListItemEvent(String category, String itemTitle) {
    }

    @Override
    public void trackButtonEvent(final String title) {
    }

    @Override
    public void trackButtonEvent(String category, String buttonTitle) {
    }

    @Override
    public void trackCartEvent(String category, TrackingProduct trackingProduct) {
    }

    @Override
    public void trackSaleEvent(String category, TrackingCart trackingCart) {
    }

    @Override
    public void trackErrorEvent(String category, String errorDetail) {
    }
}
