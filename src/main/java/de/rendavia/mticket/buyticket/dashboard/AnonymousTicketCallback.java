package de.rendavia.mticket.buyticket.dashboard;

/**
 * Reports to the caller whether any anonymous tickets exist.
 */
public interface AnonymousTicketCallback {
    /**
     * Interface method to notify if there exist any kind of anonymous tickets.
     *
     * @param hasAnonymousTickets <code>true</code> if there exists any anonymous tickets in the
     *                            database, <code>false</code> otherwise.
     */
    void onHasAnonymousTickets(boolean hasAnonymousTickets);
}
