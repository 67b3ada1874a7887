package de.rendavia.mticket.ticket;

/**
 * Reports the progress of a ticket claim: first while it runs, then with a success or an error
 * message.
 */
public interface ClaimTicketCallback {

    void onClaiming();

    void onClaimed(String successMessage, String errorMessage);
}
