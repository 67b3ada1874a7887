/*
 * Chooses which TicketState describes a ticket at a given moment by testing the ticket's flags in
 * a fixed priority order. It then builds the matching state with the dates that state needs.
 * Tickets with an activation are handed to getCurrentStateWithActivation. The private constructor
 * leaves only the static methods in use.
 */
package de.rendavia.mticket.model.ticket.ticketstate;

import android.content.Context;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.util.Date;

public class TicketStateFactory {

    private TicketStateFactory() { }

    public static TicketState getCurrentState(Context context,
                                              Date now,
                                              BaseTicketMeta ticket,
                                              int warnSeconds) {
        // Loading is checked first, so a ticket being fetched shows as downloading whatever its
        // other flags say.
        if (ticket.isLoading()) {
            return new TicketStateDownloading(now);
        }
        // For tickets with a template or already expired, the checks run in the order future,
        // warn, activation, valid, expired, and the first match wins. For example, a ticket that
        // is both in warn time and valid reports warn.
        if (ticket.hasTemplate() || ticket.isExpired(now.getTime())) {
            if (ticket.isFuture()) {
                return new TicketStateFuture(
                        new Date(ticket.getPurchaseDatetime()),
                        new Date(ticket.getValidityBegin()));
            } else if (ticket.isWarn(warnSeconds)) {
                return new TicketStateWarn(
                        new Date(ticket.getPurchaseDatetime()),
                        new Date(ticket.getWarnTimeEnd(warnSeconds)));
            } else if (ticket.hasActivation()) {
                return getCurrentStateWithActivation(now, ticket, warnSeconds);
            } else if (ticket.isValid()) {
                Date begin;
                // The valid state begins at the later of the warn-time end and the validity begin.
                // For example, validity begin 10:00 with warn end 10:05 gives 10:05, while warn
                // end 09:55 keeps 10:00.
                if (ticket.getWarnTimeEnd(warnSeconds) - ticket.getValidityBegin() > 0) {
                    begin = new Date(ticket.getWarnTimeEnd(warnSeconds));
                } else {
                    begin = new Date(ticket.getValidityBegin());
                }
                return new TicketStateValid(
                        begin,
                        new Date(ticket.getEffectiveValidityEnd()));

            } else if (ticket.isExpired(now.getTime())) {
                return new TicketStateInvalid(new Date(ticket.getEffectiveValidityEnd()));
            } else {
                return new TicketStateUnknown();
            }
        } else if (ticket.hasDownloadError()) {
            return new TicketStateError(now);
        } else {
            // A ticket with no template or error that belongs to another device shows wrong device
            // if it has any device id, and no device otherwise; only a ticket for this device
            // becomes download pending.
            if (!ticket.isTicketForThisDevice(context)) {
                if (ticket.hasAnyDeviceId()) {
                    return new TicketStateWrongDevice(now);
                } else {
                    return new TicketStateNoDevice(now);
                }
            }
            return new TicketStateDownloadPending(now);
        }
    }

    private static TicketState getCurrentStateWithActivation(final Date now, final BaseTicketMeta ticket, final int warnSeconds) {
        // An activated return trip decides alone between return-trip valid and invalid. Otherwise
        // a pending return trip wins, then now strictly between validity begin and end gives
        // valid.
        if (ticket.isReturnTripActivated()) {
            if (ticket.isReturnTripValid()) {
                return new TicketStateReturnTripValid(ticket.getReturnTripValidityBegin(), ticket.getReturnTripValidityEnd());
            } else {
                return new TicketStateInvalid(new Date(ticket.getDisplayValidEnd()));
            }
        } else if (ticket.isReturnTripPending()) {
            return new TicketStateReturnTripPending(new Date(ticket.getValidityEnd()), new Date(ticket.getDisplayValidEnd()));
        } else if (now.after(new Date(ticket.getValidityBegin())) && now.before(new Date(ticket.getValidityEnd()))) {
            return new TicketStateValid(new Date(ticket.getWarnTimeEnd(warnSeconds)), new Date(ticket.getValidityEnd()));
        } else {
            return new TicketStateInvalid(new Date(ticket.getDisplayValidEnd()));
        }
    }
}
