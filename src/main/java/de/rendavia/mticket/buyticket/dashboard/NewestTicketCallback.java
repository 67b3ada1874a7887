/*
 * Receives the newest ticket metadata entries loaded by a background database task.
 */
package de.rendavia.mticket.buyticket.dashboard;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.List;

public interface NewestTicketCallback {
    void onNewestTicketsLoaded(List<BaseTicketMeta> baseTicketList);
}
