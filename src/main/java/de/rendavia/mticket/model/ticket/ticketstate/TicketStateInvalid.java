/*
 * State for a ticket that is no longer valid. Its begin holds the end of validity passed by the
 * factory, and end is null. The status shows the invalid text in the disabled style with the
 * loading colour. Headers merge the global part with the invalid part, the CSS style is "invalid",
 * and activation is refused.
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
import de.rendavia.mticket.ticket.header.TicketHeaderCompilationMerger;
import de.tickeos.mobile.android.R;

import java.util.Date;

public class TicketStateInvalid extends TicketState {

    /**
     * The single date is either the effective or the displayed validity end, depending on which
     * factory branch builds the state.
     */
    public TicketStateInvalid(Date begin) {
        super(begin, null);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        final StatusObject statusObject = new StatusObject();
        statusObject.setText(context, R.string.tickeos_ticketstatus_invalid, R.attr.tickeos_ticket_status_text_disabled);
        statusObject.setColorId(R.attr.tickeos_text_color_loading);
        return statusObject;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader) {
        // Global comes first and the state-specific part second, the same order the other merging
        // states pass to the mergers.
        return TicketHeaderCompilationMerger.mergeCompilation(ticketHeader.getGlobalCompilation(),
                ticketHeader.getInvalidCompilation());
    }

    @Override
    public TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 ticketHeader2) {
        return TicketHeader2LayoutMerger.INSTANCE.mergeLayout(
                ticketHeader2.getGlobalHeaderLayout(),
                ticketHeader2.getInvalidHeaderLayout());
    }

    @Override
    public String getCSSStyleName() {
        return "invalid";
    }

    @Override
    public boolean isActivationPossible(BaseTicketMeta ticket) {
        return false;
    }
}
