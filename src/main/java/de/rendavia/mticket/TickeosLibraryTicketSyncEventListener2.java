/*
 * Callbacks for a ticket sync. Its meta downloads report a start with an expected count, success
 * or failure for lists of ticket ids, and a stop. The sync itself ends either in failure with an
 * HttpResponseStatus or in success with a changed flag.
 */
package de.rendavia.mticket;

import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/**
 * The class {@link TickeosLibraryTicketSyncEventListener2} defines the
 * events of a ticket sync and of the ticket meta downloads it starts.
 */
public interface TickeosLibraryTicketSyncEventListener2 {

    /**
     * @param count The number of ticket metas to download, -1 if unknown.
     */
    void onTicketMetaDownloadStarted(int count);

    void onTicketMetaDownloadFinished(List<String> ticketIds);

    /**
     * Called when the meta download phase has ended.
     */
    void onTicketMetaDownloadStopped();

    void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds);

    void onTicketSyncFailed(HttpResponseStatus status);

    /**
     * @param changed True if the tickets have changed.
     */
    void onTicketSyncFinished(boolean changed);
}
