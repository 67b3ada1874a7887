/*
 * Gradient header content that holds a direction word and a list of color strings.
 */
package de.rendavia.mticket.model.ticket;

import java.util.ArrayList;
import java.util.List;

/**
 * A gradient fill; "horizontal" runs left to right, any other direction top to bottom. One to
 * three colors are drawn.
 */
public class TicketHeaderContentGradient extends TicketHeaderContent {

    /**
     * Both fields start as an empty string and an empty list. A content built without data
     * therefore has no direction and no colors rather than null.
     */
    private String direction = "";
    private List<String> colors = new ArrayList<>();

    public TicketHeaderContentGradient() {
    }

    @Override
    public String getType() {
        return TYPE_GRADIENT;
    }

    public String getDirection() {
        return direction;
    }

    public List<String> getColors() {
        return colors;
    }
}
