package de.rendavia.mticket.peer.ticket;

/**
 * Implemented by the calling object to get notified that the database update for the given ticketMeta is complete
 */
public interface TicketMetaUpdateDbCallback {

    /**
     * Method gets called from TicketMetaUpdateDBTask when the database update is complete
     *
     * @param success true if the DB update was successful
     */
    void onTicketMetaUpdated(Boolean success);
}
