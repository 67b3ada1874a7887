/*
 * Claim-ticket response holding tickets keyed by string id and an optional message, with helpers
 * that handle a null ticket map.
 */
package de.rendavia.mticket.model.ticket;

import android.text.TextUtils;

import de.rendavia.mticket.common.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClaimTicketResponse {
    private Map<String, BaseTicket> tickets;
    private String message;

    public Map<String, BaseTicket> getTickets() {
        return ListUtils.safe(tickets);
    }

    /**
     * Always returns a new list, empty when there are no tickets, ordered as the map's key set.
     */
    public List<String> getTicketIds() {
        List<String> ticketIds = new ArrayList<>();
        if (hasTickets()) {
            ticketIds.addAll(tickets.keySet());
        }
        return ticketIds;
    }

    public boolean hasTickets() {
        return tickets != null && tickets.size() > 0;
    }

    public String getMessage() {
        return message;
    }

    public boolean hasMessage() {
        // The null test must come first; isGraphic then rejects empty or whitespace-only messages.
        return message != null && TextUtils.isGraphic(message);
    }
}
