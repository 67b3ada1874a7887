/*
 * Represents the warning ticket state. Its status uses the same text and success color resources
 * as the valid state, and its header is the global part merged with the warn-specific part in both
 * v1 and v2 formats. Its CSS style is "warn", and activation is always refused.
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

/**
 * Ticket is in condition warn. Activation is not possible in this state.
 */
public class TicketStateWarn extends TicketState {

    public TicketStateWarn(final Date validityStart, final Date validityEnd) {
        super(validityStart, validityEnd);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        StatusObject statusObject = new StatusObject();
        statusObject.setText(context, R.string.tickeos_ticketstatus_valid, R.attr.tickeos_ticket_status_text_success);
        statusObject.setColorId(R.attr.tickeos_text_color_success);
        return statusObject;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader v1Header) {
        // This is the same merge as in the valid state, except that the warn compilation is the
        // state-specific part.
        return TicketHeaderCompilationMerger.mergeCompilation(v1Header.getGlobalCompilation(),
                v1Header.getWarnCompilation());
    }

    @Override
    public TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 v2Header) {
        return TicketHeader2LayoutMerger.INSTANCE.mergeLayout(v2Header.getGlobalHeaderLayout(),
                v2Header.getWarnHeaderLayout());
    }

    @Override
    public String getCSSStyleName() {
        return "warn";
    }

    @Override
    public boolean isActivationPossible(final BaseTicketMeta ticketMeta) {
        // Returns false for any meta, including null, whereas the valid state checks the ticket's
        // activation flags.
        return false;
    }
}
