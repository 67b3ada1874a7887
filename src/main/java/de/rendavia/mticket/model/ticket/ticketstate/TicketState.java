/*
 * Abstract base for the states a ticket can be in. It holds an optional begin and end date set by
 * each subclass's constructor. Each state answers the same questions: status text, header
 * compilation, header layout, CSS style name and whether activation is allowed.
 */
package de.rendavia.mticket.model.ticket.ticketstate;

import android.content.Context;

import de.rendavia.mticket.fragment.ticketlist.StatusObject;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketHeader;
import de.rendavia.mticket.model.ticket.TicketHeader2;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderLayout;

import java.util.Date;

public abstract class TicketState {

    /**
     * Either date may be null. The download, error, device and invalid states pass null for end,
     * and the unknown state passes null for both, so callers should check hasBegin or hasEnd
     * before using a date.
     */
    private final Date begin;
    private final Date end;

    public TicketState(Date begin, Date end) {
        this.begin = begin;
        this.end = end;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    public boolean hasBegin() {
        return begin != null;
    }

    public boolean hasEnd() {
        return end != null;
    }

    public abstract StatusObject getStatusObject(Context context);

    public abstract TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader);

    public abstract TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 ticketHeader2);

    public abstract String getCSSStyleName();

    public abstract boolean isActivationPossible(BaseTicketMeta ticket);

    @Override
    public String toString() {
        return getClass().getSimpleName() + " {begin=" + begin + ", end=" + end + '}';
    }
}
