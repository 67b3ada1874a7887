package de.rendavia.mticket.model.ticket;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.model.ticket.ticketstate.TicketState;

import java.util.Date;
import java.util.List;

public final class TicketListHelper {

    public static final TicketListHelper INSTANCE = new TicketListHelper();

    private TicketListHelper() {}


    /**
     * Returns the next change date form list of tickets.
     * If Ticket does not contain value, it would be ignored.
     *
     * @param context  to retrieve the date from
     * @param tickets  list of tickets
     * @param endDefault date that will be returned in no value was found
     * @return the next change date of the tickets
     */
    public final Date getNextStateChangeDate(Context context, @NonNull List<? extends BaseTicketMeta> tickets, @NonNull Date endDefault) {

        Date nextChangeDate = endDefault;

        for (BaseTicketMeta ticket : tickets) {
            // Null entries in the list are skipped rather than failing.
            if(ticket != null) {
                TicketState state = ticket.getTicketState(context, 0);
                // The comparison is strictly before, so an end equal to the current candidate does
                // not replace it.
                if (state.hasEnd() && state.getEnd().before(nextChangeDate)) {
                    nextChangeDate = state.getEnd();
                }
            }
        }
        return nextChangeDate;
    }
}
