/*
 * Solid-color header content: getType always returns the color constant, and the color string
 * stays null until setColor is called.
 */
package de.rendavia.mticket.model.ticket;

/**
 * A plain color fill.
 */
public class TicketHeaderContentColor extends TicketHeaderContent {

    private String color;

    public TicketHeaderContentColor() {
    }

    @Override
    public String getType() {
        return TYPE_COLOR;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
