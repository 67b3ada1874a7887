/*
 * Header content whose getType always returns the analog-clock constant. Its only data is a color
 * string, which is null until set.
 */
package de.rendavia.mticket.model.ticket;

/**
 * An analog clock drawn in the given color.
 */
public class TicketHeaderContentAnalogClock extends TicketHeaderContent {

    private String color;

    public TicketHeaderContentAnalogClock() {
    }

    @Override
    public String getType() {
        return TYPE_ANALOG_CLOCK;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
