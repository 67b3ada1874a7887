package de.rendavia.mticket.ticket;

/**
 * Reports the progress of a ticket claim: first while it runs, then with the resulting ids.
 */
public interface ClaimTicketCallback {

    void onClaiming();

    void onClaimed(String purchaseId, String ticketId);
}
