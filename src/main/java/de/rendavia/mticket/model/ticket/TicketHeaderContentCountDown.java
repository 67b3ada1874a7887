/*
 * Count content whose getType always returns the countdown constant. All pattern and text settings
 * come from its parent classes.
 */
package de.rendavia.mticket.model.ticket;

/**
 * Counts down to the end of the current ticket state.
 */
public class TicketHeaderContentCountDown extends TicketHeaderContentCount {

    public TicketHeaderContentCountDown() {
    }

    @Override
    public String getType() {
        return TYPE_COUNTDOWN;
    }
}
