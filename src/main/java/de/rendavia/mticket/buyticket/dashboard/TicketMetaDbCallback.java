/*
 * Receives the ticket metadata that a background task loaded for one purchase ID.
 */
package de.rendavia.mticket.buyticket.dashboard;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

public interface TicketMetaDbCallback {
	void onTicketMetaLoaded(BaseTicketMeta baseTicketMeta);
}
