/*
 * Fills the gaps in a ticket header layout from a global layout: a null background or null rows in
 * the base layout are taken from the global one, and set values are kept. The base layout is
 * changed in place and returned.
 */
package de.rendavia.mticket.ticket.header;

import androidx.annotation.NonNull;

import de.rendavia.mticket.model.ticket.TicketHeaderLayout;

import kotlin.jvm.internal.Intrinsics;

public final class TicketHeader2LayoutMerger {
    public static final TicketHeader2LayoutMerger INSTANCE = new TicketHeader2LayoutMerger();

    private TicketHeader2LayoutMerger() {
    }

    public final TicketHeaderLayout mergeLayout(@NonNull TicketHeaderLayout globalHeaderLayout, @NonNull TicketHeaderLayout baseHeaderLayout) {
        // Kotlin's Intrinsics check throws a NullPointerException naming the parameter when either
        // layout is null.
        Intrinsics.checkNotNullParameter(globalHeaderLayout, "globalHeaderLayout");
        Intrinsics.checkNotNullParameter(baseHeaderLayout, "baseHeaderLayout");

        if (baseHeaderLayout.getBackground() == null) {
            baseHeaderLayout.setBackground(globalHeaderLayout.getBackground());
        }

        if (baseHeaderLayout.getRows() == null) {
            baseHeaderLayout.setRows(globalHeaderLayout.getRows());
        }

        return baseHeaderLayout;
    }
}
