/*
 * State for a ticket that is being fetched right now. It carries only the evaluation time as begin
 * and shows the loading text in the loading style and colour. It has no header compilation, layout
 * or CSS style, and refuses activation.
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

public class TicketStateDownloading extends TicketState {

    /**
     * The factory always builds this with now, since loading takes priority over every other
     * check.
     */
    public TicketStateDownloading(Date begin) {
        super(begin, null);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        final StatusObject statusObject = new StatusObject();
        statusObject.setText(context, R.string.tickeos_ticketstatus_loading, R.attr.tickeos_ticket_status_text_loading);
        statusObject.setColorId(R.attr.tickeos_text_color_loading);
        return statusObject;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader) {
        // Returning null here and in the next two methods tells callers to skip header rendering
        // while the download runs.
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
