/*
 * Fallback state for when none of the factory's checks match. It has no dates and shows the text
 * "Unknown" in the error style and colour, with the error overflow button background. It uses the
 * unmerged global header parts, has no CSS style name and refuses activation.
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

public class TicketStateUnknown extends TicketState {

    public TicketStateUnknown() {
        super(null, null);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        final StatusObject statusObject = new StatusObject();
        // The text is passed as a fixed string rather than a string resource like the other states
        // use.
        statusObject.setText(context, "Unknown", R.attr.tickeos_ticket_status_text_error);
        statusObject.setColorId(R.attr.tickeos_text_color_error);
        statusObject.setButtonBackgroundId(R.drawable.tickeos_ic_action_overflow_light_horizontal_error);
        return statusObject;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader) {
        // Unlike the merging states, a null header gives null here instead of an exception.
        if (ticketHeader == null) return null;
        return ticketHeader.getGlobalCompilation();
    }

    @Override
    public TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 ticketHeader2) {
        if (ticketHeader2 == null) return null;
        return ticketHeader2.getGlobalHeaderLayout();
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
