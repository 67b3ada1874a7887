/*
 * Provides a base for custom external trackers. It registers with the shop tracking under the
 * external custom tracker constant and gives every tracking callback an empty body, so a subclass
 * overrides only the events it wants to record.
 */
package de.rendavia.mticket;

import android.app.Activity;

import de.rendavia.mticket.tracking.ShopTracker;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.tracking.TrackingCart;
import de.rendavia.mticket.tracking.TrackingProduct;

public abstract class TickeosLibraryExternalTracker extends ShopTracker {


    public TickeosLibraryExternalTracker() {
        // The tracker kind is fixed here, so subclasses need no constructor arguments.
        super(Tracking.TRACKER_EXTERNAL_CUSTOM);
    }

    /**
     * Each override below does nothing, so events a subclass leaves alone are dropped.
     */
    @Override
    public void trackPageEvent(Activity activity, String pScreenPath) {

    }

    @Override
    public void trackButtonEvent(String category) {

    }

    @Override
    public void trackButtonEvent(String pCategory, String pAction) {

    }

    @Override
    public void trackSaleEvent(String pParameter, TrackingCart pCart) {

    }

    @Override
    public void trackCartEvent(String pTransactionId, TrackingProduct pProduct) {

    }

    @Override
    public void trackErrorEvent(String category, String pAction) {

    }

    @Override
    public void trackListItemEvent(String category, String pAction) {

    }
}
