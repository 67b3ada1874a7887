package de.rendavia.mticket.model.ticketlist;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.ticket.TicketIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A body that is sent within a ticket request.
 * Sent Lists host tickets to be retrieved from the backend
 */
public class TicketRequestBody {
    /**
     * Holds both String ids and TicketIdentifier objects, serialised as they are; field names are
     * JSON keys.
     */
    private List<Object> tickets;
    private boolean details;

    /**
     * Only set to true when details are requested and the backend supports secure ticketing.
     */
    private boolean provide_aztec_content;

    // field is only set to true if the backend supports creating favorites from tickets,
    // buy again, personal topseller or product data reverse search
    private boolean parameters;

    /**
     * Transient keeps this flag out of the request JSON; it is local bookkeeping only.
     */
    private transient boolean anonymous;

    /**
     * Default Constructor. This container also fills in data relevant for processing on backend-side.
     */
    public TicketRequestBody() {
        tickets = new ArrayList<>();
        provide_aztec_content = false;
        parameters = false;
        anonymous = false;

        // Parameters are requested if any of these four backend features is active; this reads the
        // active backend at construction time, so one must be set.
        if (BackendManager.getActiveBackend().hasFeatureCreateFavoriteFromTicket()
                || BackendManager.getActiveBackend().hasFeatureBuyAgain()
                || BackendManager.getActiveBackend().hasFeaturePersonalTopseller()
                || BackendManager.getActiveBackend().hasFeatureProductDataReverseSearch()) {
            parameters = true;
        }
    }

    /**
     * Adds a Ticket ID for retrieving its information from the backend to the list of requested tickets
     *
     * @param ticketId the ticketId
     */
    public void addTicket(final String ticketId) {
        // Null ids are silently dropped.
        if (ticketId != null) {
            this.tickets.add(ticketId);
        }
    }

    /**
     * Adds a list of {@link TicketIdentifier} objects to the list of requested tickets
     *
     * @param ticketIdentifiers The TicketIdentifier objects to be added to the request
     */
    public void addTicketIdentifiers(final List<TicketIdentifier> ticketIdentifiers) {
        if (ticketIdentifiers == null) {
            return;
        }
        for (TicketIdentifier identifier : ticketIdentifiers) {
            // Goes through the TicketIdentifier overload so the anonymous flag is updated.
            addTicket(identifier);
        }
    }

    /**
     * adds a list of String ids to the list of requested ticket IDs
     *
     * @param ticketIds the ticket ids to be added to the request
     */
    public void addTicketIds(final List<String> ticketIds) {
        if (ticketIds == null) {
            return;
        }
        for (String id : ticketIds) {
            addTicket(id);
        }
    }

    /**
     * @return true if this TicketRequestBody contains any anonymous Tickets
     */
    public boolean hasAnonymousTickets() {
        // Becomes true once any anonymous identifier is added and never resets; plain String ids
        // do not set it.
        return anonymous;
    }

    /**
     * Sets whether to load ticket details, ie ticket layouts.
     *
     * @param context the context
     * @param details true if details should be loaded
     */
    public void setLoadDetails(final Context context, final boolean details) {
        this.details = details;
        // Turning details off leaves provide_aztec_content as it was, so a later false call does
        // not clear an earlier true.
        if (details) {
            if (BackendManager.getActiveBackend().hasFeatureSecureTicketing()) {
                provide_aztec_content = true;
            }
        }
    }

    /**
     * Adds a {@link TicketIdentifier} to the list of requested Tickets
     *
     * @param ticketIdentifier the ticket to be added
     */
    public void addTicket(final TicketIdentifier ticketIdentifier) {
        if (ticketIdentifier != null) {
            this.tickets.add(ticketIdentifier);
            // One anonymous identifier is enough to mark the whole request as anonymous.
            if (ticketIdentifier.isAnonymous()) {
                anonymous = true;
            }
        }
    }
}
