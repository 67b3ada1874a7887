/*
 * Settings of the security-dots header content. They cover dot count, spacing, normal and
 * highlighted size and color, direction and step time, all read through getters without setters.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.annotations.SerializedName;

/**
 * A row of count dots in which the highlighted dot moves on every speed seconds. Distance and
 * sizes are in dp.
 */
public class TicketHeaderContentSecurityDots extends TicketHeaderContent {

    /**
     * Count, distance and sizes default to 0 and the colors to null when not given. A reader
     * therefore gets no dots unless the data sets them.
     */
    private int count;
    private int distance;

    @SerializedName("default_size")
    private int defaultSize;

    @SerializedName("active_size")
    private int activeSize;

    @SerializedName("default_color")
    private String defaultColor;

    @SerializedName("active_color")
    private String activeColor;

    @SerializedName("direction_reversed")
    private boolean directionReversed = false;

    /**
     * Seconds per step, held as a double so fractions work: 0.5 moves the highlight twice a
     * second.
     */
    private double speed = 1;

    public TicketHeaderContentSecurityDots() {
    }

    @Override
    public String getType() {
        return TYPE_SECURITY_DOTS;
    }

    public int getCount() {
        return count;
    }

    public int getDistance() {
        return distance;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public int getActiveSize() {
        return activeSize;
    }

    public String getDefaultColor() {
        return defaultColor;
    }

    public String getActiveColor() {
        return activeColor;
    }

    public boolean getDirectionReversed() {
        return directionReversed;
    }

    public double getSpeed() {
        return speed;
    }
}
