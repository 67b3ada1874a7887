/*
 * Checked exception whose message names the ticket id that is missing or lacks a template.
 */
package de.rendavia.mticket.exception;

public class TicketNotFoundException extends Exception {

    private static final long serialVersionUID = 6103082174975999362L;

    public TicketNotFoundException(String ticketId) {
        super("Ticket with id " + ticketId + " does not exist or has no template");
    }

}
