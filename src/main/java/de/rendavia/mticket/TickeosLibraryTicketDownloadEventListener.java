/*
 * Callbacks that report each ticket download by its ticket id, from its start to its finish or to
 * a failure with an HTTP status, plus one last callback once no download is left.
 */
package de.rendavia.mticket;

/**
 * The class {@link TickeosLibraryTicketDownloadEventListener} defines the
 * events of the ticket (template) downloads.
 */
public interface TickeosLibraryTicketDownloadEventListener {

    void onTicketDownloadStarted(String ticketId);

    void onTicketDownloadFinished(String ticketId);

    /**
     * @param errorCode The HTTP status code of the failure.
     */
    void onTicketDownloadFailed(String ticketId, int errorCode);

    /**
     * Called when no ticket download is left.
     */
    void onAllTicketDownloadsFinished();
}
