package de.rendavia.mticket.model.ticketlist;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A body sent within a sync request.
 * The body hosts a list of {@link TicketIdentifier} instances, each of
 * which identifies a locally stored anonymous ticket.
 */
public class SyncRequestBody {
    /**
     * Field name matches the JSON key sent to the backend, so it must not be renamed.
     */
    private List<TicketIdentifier> anonymous_tickets;

    /**
     * Default Constructor
     */
    public SyncRequestBody() {
        anonymous_tickets = new ArrayList<>();
    }

    /**
     * Adds a ticket to this body.
     *
     * @param anonymousTicketIdentifier An identifier object for an anonymous ticket that is stored locally
     */
    public void addAnonymousTicket(final TicketIdentifier anonymousTicketIdentifier) {
        anonymous_tickets.add(anonymousTicketIdentifier);
    }

    /**
     * Checks whether some anonymous ticket identifiers are added.
     *
     * @return true if there are anonymous ticket identifiers that have to be sent to backend
     */
    public boolean hasAnonymousTickets() {
        // The null check only guards against a body built without a constructor, such as by
        // reflection-based deserialisation.
        return anonymous_tickets != null && anonymous_tickets.size() > 0;
    }

    /**
     * Creates a body holding the identifiers of all anonymous tickets in the given list.
     */
    public SyncRequestBody(final List<BaseTicketMeta> ticketMetaList) {
        anonymous_tickets = new ArrayList<>();
        // A null list yields an empty body rather than an error; hasAnonymousTickets then returns
        // false.
        if (ticketMetaList == null) {
            return;
        }

        for (BaseTicketMeta ticketMeta : ticketMetaList) {
            // Only anonymous tickets are included; entries must not be null, since isAnonymous is
            // called on each.
            if (ticketMeta.isAnonymous()) {
                anonymous_tickets.add(ticketMeta.getTicketIdentifier());
            }
        }
    }
}
