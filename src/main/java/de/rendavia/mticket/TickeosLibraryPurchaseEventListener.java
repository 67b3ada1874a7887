package de.rendavia.mticket;

/**
 * The class {@link TickeosLibraryPurchaseEventListener} defines the events
 * of a purchase.
 */
public interface TickeosLibraryPurchaseEventListener {

    /**
     * Called when a purchase has ended.
     *
     * @param purchaseSuccessful True if the purchase was successful.
     * @param ticketsDownloaded  True if the tickets were downloaded.
     */
    void onPurchaseFinished(boolean purchaseSuccessful, boolean ticketsDownloaded);

    /**
     * Called when a purchase was interrupted.
     */
    void onPurchaseInterrupted();
}
