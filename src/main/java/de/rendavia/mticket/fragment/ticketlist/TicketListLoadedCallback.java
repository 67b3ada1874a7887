package de.rendavia.mticket.fragment.ticketlist;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.List;

/**
 * Callback interface for asynchronous ticket database tasks in {@link TicketListFragment}.
 *
 * @see TicketListDBTask
 */
public interface TicketListLoadedCallback {

    /**
     * Receives the loaded metas; the fragment filters them before display.
     */
    void onTicketListLoaded(List<BaseTicketMeta> ticketMetas);

}
