package de.rendavia.mticket;

/**
 * The class {@link TickeosLibraryProductSyncEventListener} defines the events
 * of a product sync.
 */
public interface TickeosLibraryProductSyncEventListener {

    /**
     * Called if the products were synced successfully.
     */
    void onProductSyncFinished();

    /**
     * Called if the product sync failed.
     *
     * @param errorCode The HTTP status code of the failure.
     */
    void onProductSyncFailed(int errorCode);
}
