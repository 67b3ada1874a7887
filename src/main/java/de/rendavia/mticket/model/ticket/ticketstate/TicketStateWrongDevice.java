/*
 * Represents a ticket bound to another device. It shows a wrong-device status text and color and
 * has no end of validity. It answers null for the CSS style, header compilation and header layout
 * and false for activation, so callers must handle those nulls.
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

/**
 * Ticket cannot be used because it belongs to another device. It has no header
 * compilation, header layout or CSS style, and activation is not possible.
 */
public class TicketStateWrongDevice extends TicketState {

    public TicketStateWrongDevice(final Date validityStart) {
        // Only a start date is known for this state, so the end of validity is passed to
        // TicketState as null.
        super(validityStart, null);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        StatusObject statusObject = new StatusObject();
        statusObject.setText(context, R.string.tickeos_ticketstatus_wrong_device, R.attr.tickeos_ticket_status_text_wrong_device);
        statusObject.setColorId(R.attr.tickeos_text_color_wrong_device);
        return statusObject;
    }


    @Override
    public String getCSSStyleName() {
        return null;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader v1Header) {
        // The v1 header argument is ignored, so no merged header is produced even when the ticket
        // carries header data.
        return null;
    }

    @Override
    public TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 v2Header) {
        return null;
    }

    @Override
    public boolean isActivationPossible(final BaseTicketMeta ticketMeta) {
        return false;
    }
}
