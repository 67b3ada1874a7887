/*
 * Receives the result of TicketDbTask; the activity treats a null ticket as not found.
 */
package de.rendavia.mticket.ticket;

import de.rendavia.mticket.model.ticket.BaseTicket;

public interface TicketDbCallback {
    void onTicketLoaded(BaseTicket ticket);
}
