/*
 * State for a ticket whose content has not been loaded yet. It carries only a begin date, with end
 * null, and shows the "not yet loaded" text in the loading style and colour. It returns null for
 * header compilation, layout and CSS style name, and refuses activation.
 */
package de.rendavia.mticket.model.ticket.ticketstate;

import android.content.Context;

import de.rendavia.mticket.fragment.ticketlist.StatusObject;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeader2;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderLayout;
import de.tickeos.mobile.android.R;

import java.util.Date;

public class TicketStateDownloadPending extends TicketState {

    /**
     * The factory passes the moment it evaluated the ticket as begin, not a validity date.
     */
    public TicketStateDownloadPending(Date begin) {
        super(begin, null);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        final StatusObject statusObject = new StatusObject();
        statusObject.setText(context, R.string.tickeos_ticketstatus_not_yet_loaded, R.attr.tickeos_ticket_status_text_loading);
        statusObject.setColorId(R.attr.tickeos_text_color_loading);
        return statusObject;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader) {
        // Null means no header is built for this state, so callers must handle a null result.
        return null;
    }

    @Override
    public TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 ticketHeader2) {
        return null;
    }

    @Override
    public String getCSSStyleName() {
        return null;
    }

    @Override
    public boolean isActivationPossible(BaseTicketMeta ticket) {
        return false;
    }
}
