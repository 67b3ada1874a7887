/*
 * State for a ticket whose activated return trip is currently valid. Its begin and end are the
 * return-trip validity dates. It shows the return-trip-valid text in the success style and colour,
 * uses the global compilation unmerged, and merges the global layout with the return-trip-valid
 * layout. Activation is refused, since the return trip is already in use.
 */
package de.rendavia.mticket.model.ticket.ticketstate;

import android.content.Context;

import de.rendavia.mticket.fragment.ticketlist.StatusObject;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeader2;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderLayout;
import de.rendavia.mticket.ticket.header.TicketHeader2LayoutMerger;
import de.tickeos.mobile.android.R;

import java.util.Date;

public class TicketStateReturnTripValid extends TicketState {

    /**
     * Both dates come straight from the ticket's return-trip validity getters, with no conversion
     * from milliseconds.
     */
    public TicketStateReturnTripValid(Date begin, Date end) {
        super(begin, end);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        final StatusObject statusObject = new StatusObject();
        statusObject.setText(context, R.string.tickeos_ticketstatus_return_trip_valid, R.attr.tickeos_ticket_status_text_success);
        statusObject.setColorId(R.attr.tickeos_text_color_success);
        return statusObject;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader) {
        // Only the global compilation is used; no state-specific compilation is merged in here.
        return ticketHeader.getGlobalCompilation();
    }

    @Override
    public TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 ticketHeader2) {
        return TicketHeader2LayoutMerger.INSTANCE.mergeLayout(
                ticketHeader2.getGlobalHeaderLayout(),
                ticketHeader2.getReturnTripValidLayout());
    }

    @Override
    public String getCSSStyleName() {
        return "return_trip_valid";
    }

    @Override
    public boolean isActivationPossible(BaseTicketMeta ticket) {
        return false;
    }
}
