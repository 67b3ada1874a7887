/*
 * State for a ticket whose download failed. It holds only the evaluation time as begin and shows
 * the load-error text in the error style and colour. It adds the error variant of the overflow
 * button background, returns null for header compilation, layout and CSS style, and refuses
 * activation.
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

public class TicketStateError extends TicketState {

    public TicketStateError(Date begin) {
        super(begin, null);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        final StatusObject statusObject = new StatusObject();
        statusObject.setText(context, R.string.tickeos_ticketstatus_load_error, R.attr.tickeos_ticket_status_text_error);
        statusObject.setColorId(R.attr.tickeos_text_color_error);
        // This button background is set only here and in the unknown state, marking both as error
        // cases in the list.
        statusObject.setButtonBackgroundId(R.drawable.tickeos_ic_action_overflow_light_horizontal_error);
        return statusObject;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader) {
        // No header is built for a failed download, so null is returned.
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
