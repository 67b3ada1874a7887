/*
 * State for a ticket whose validity lies ahead; end holds the validity begin passed by the
 * factory. The status text counts down to it in days, hours or minutes, recomputed from the
 * current timestamp on every call. Header compilation and layout merge the global part with the
 * future part, and activation is refused.
 */
package de.rendavia.mticket.model.ticket.ticketstate;

import android.content.Context;

import de.rendavia.mticket.common.ServiceUtils;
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

public class TicketStateFuture extends TicketState {

    private static final long MINUTE_MS = 1000L * 60;
    private static final long HOUR_MS = MINUTE_MS * 60;
    private static final long DAY_MS = HOUR_MS * 24;

    public TicketStateFuture(Date begin, Date end) {
        super(begin, end);
    }

    /**
     * Picks the largest unit that fits: 3 days 5 hours gives "3 days" by truncation, and 90
     * minutes gives the one-hour text. The result is then wrapped in the "valid in" string.
     */
    private static CharSequence formatFutureTime(Context context, long deltaT) {
        String periodStr;
        if (deltaT >= DAY_MS) {
            if (deltaT < DAY_MS * 2) {
                periodStr = context.getString(R.string.tickeos_ticketstatus_valid_in_one_day);
            } else {
                periodStr = context.getString(R.string.tickeos_ticketstatus_valid_in_days, String.valueOf(deltaT / DAY_MS));
            }
        } else if (deltaT >= HOUR_MS) {
            if (deltaT < HOUR_MS * 2) {
                periodStr = context.getString(R.string.tickeos_ticketstatus_valid_in_one_hour);
            } else {
                periodStr = context.getString(R.string.tickeos_ticketstatus_valid_in_hours, String.valueOf(deltaT / HOUR_MS));
            }
        } else {
            // Every delta under an hour lands here, including zero or negative ones once the begin
            // has passed, which show the one-minute text.
            if (deltaT < MINUTE_MS * 2) {
                periodStr = context.getString(R.string.tickeos_ticketstatus_validity_in_one_minute);
            } else {
                // Minutes round up rather than truncate; for example, 150 000 ms gives (150 000 +
                // 59 999) / 60 000 = 3.
                periodStr = context.getString(R.string.tickeos_ticketstatus_validity_in_minutes, String.valueOf((deltaT + MINUTE_MS - 1) / MINUTE_MS));
            }
        }
        return context.getString(R.string.tickeos_ticketstatus_valid_in, periodStr);
    }

    @Override
    public StatusObject getStatusObject(Context context) {
        final StatusObject statusObject = new StatusObject();
        // getEnd() must not be null here; the factory always sets it to the validity begin.
        long deltaT = getEnd().getTime() - ServiceUtils.getCurrentTimestamp();
        CharSequence periodStr = formatFutureTime(context, deltaT);
        statusObject.setText(context, periodStr, R.attr.tickeos_ticket_status_text_loading);
        statusObject.setColorId(R.attr.tickeos_text_color_loading);
        return statusObject;
    }

    @Override
    public TicketHeaderCompilation getTicketHeaderCompilation(TicketHeader ticketHeader) {
        return TicketHeaderCompilationMerger.mergeCompilation(ticketHeader.getGlobalCompilation(),
                ticketHeader.getFutureCompilation());
    }

    @Override
    public TicketHeaderLayout getTicketHeaderLayout(TicketHeader2 ticketHeader2) {
        return TicketHeader2LayoutMerger.INSTANCE.mergeLayout(
                ticketHeader2.getGlobalHeaderLayout(),
                ticketHeader2.getFutureHeaderLayout());
    }

    @Override
    public String getCSSStyleName() {
        return "future";
    }

    @Override
    public boolean isActivationPossible(BaseTicketMeta ticket) {
        return false;
    }
}
