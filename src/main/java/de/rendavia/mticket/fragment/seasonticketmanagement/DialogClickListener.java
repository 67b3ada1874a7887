/*
 * Passes a dialog button click to a handler chosen by an integer kind, along with the stored
 * target and argument.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.content.DialogInterface;

import de.rendavia.mticket.model.seasonticket.SeasonTicket;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    private final int kind;
    private final Object target;
    private final Object arg;

    public DialogClickListener(final Object target, final Object arg, final int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Kind 0 casts target to SeasonTicketAdapter and arg to SeasonTicket; any other kind
        // ignores the click.
        switch(kind) {
            case 0:
                SeasonTicketAdapter.c((SeasonTicketAdapter)target, (SeasonTicket)arg, dialog, which);
                return;
        }
    }
}
