/*
 * Represents the valid ticket state. It shows a success-colored valid status and builds the
 * displayed header by merging the global part with the valid-state part, in both the v1
 * compilation and the v2 layout format. It reports the CSS style "valid" and allows activation
 * only for tickets that offer it and have not yet activated their return trip.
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
 * Ticket is valid and ready to use.
 */
public class TicketStateValid extends TicketState {

    public TicketStateValid(final Date validityStart, final Date validityEnd) {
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
        // The global part is passed first and the state-specific part second, the same argument
        // order the other states use.
        return TicketHeaderCompilationMerger.mergeCompilation(v1Header.getGlobalCompilation(),
                v1Header.getValidCompilation());
    }

    @Override
    public TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 v2Header) {
        return TicketHeader2LayoutMerger.INSTANCE.mergeLayout(v2Header.getGlobalHeaderLayout(),
                v2Header.getValidHeaderLayout());
    }

    @Override
    public boolean isActivationPossible(final BaseTicketMeta ticketMeta) {
        // A null meta yields false. A ticket that has activation but whose return trip is already
        // activated also yields false.
        return ticketMeta != null && ticketMeta.hasActivation() && !ticketMeta.isReturnTripActivated();
    }

    @Override
    public String getCSSStyleName() {
        return "valid";
    }
}
