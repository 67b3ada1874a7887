/*
 * State for a ticket whose return trip is waiting to be activated; its dates run from the validity
 * end to the displayed validity end. The header uses the global compilation unmerged, but merges
 * the layout with the pending-return-trip layout. This is the only state shown whose
 * isActivationPossible can return true.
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

public class TicketStateReturnTripPending extends TicketState {

    public TicketStateReturnTripPending(Date begin, Date end) {
        super(begin, end);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        final StatusObject statusObject = new StatusObject();
        statusObject.setText(context, R.string.tickeos_ticketstatus_return_trip_activation_pending, R.attr.tickeos_ticket_status_text_loading);
        statusObject.setColorId(R.attr.tickeos_text_color_loading);
        return statusObject;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader) {
        // Unlike the layout, the compilation is not merged with any state-specific part.
        return ticketHeader.getGlobalCompilation();
    }

    @Override
    public TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 ticketHeader2) {
        return TicketHeader2LayoutMerger.INSTANCE.mergeLayout(
                ticketHeader2.getGlobalHeaderLayout(),
                ticketHeader2.getReturnTripActivationPendingLayout());
    }

    @Override
    public boolean isActivationPossible(BaseTicketMeta ticket) {
        // A null ticket, a ticket without activation, or one whose return trip is already
        // activated yields false instead of throwing.
        return ticket != null && ticket.hasActivation() && !ticket.isReturnTripActivated();
    }

    @Override
    public String getCSSStyleName() {
        return "return_trip_activation_pending";
    }
}
