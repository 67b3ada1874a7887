package de.rendavia.mticket;

/**
 * The class {@link TickeosLibraryMessageDownloadEventListener} defines the
 * possible events.
 */
public interface TickeosLibraryMessageDownloadEventListener {

    /**
     * Called if the action was finished successful.
     */
    void onMessageDownloadSuccessful();

    /**
     * Called if there are no changed messages to update.
     */
    void onMessageDownloadNoChanges();

    /**
     * Called if the action was finished with an error.
     */
    void onMessageDownloadFailed();

}
