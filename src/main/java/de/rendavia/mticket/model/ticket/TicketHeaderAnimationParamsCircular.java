/*
 * Animation parameters for the circular case: the type is fixed when the object is built, and the
 * speed has a default that callers can change through setSpeed.
 */
package de.rendavia.mticket.model.ticket;

/**
 * Circular animation: one full turn at speed degrees per second, counter-clockwise when switched.
 */
public class TicketHeaderAnimationParamsCircular extends TicketHeaderAnimationParams {

    /**
     * Always "circular" unless deserialization overwrites it.
     */
    private String type = TYPE_CIRCULAR;
    /**
     * Defaults to 100 if the JSON gives no speed.
     */
    private int speed = 100;

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public int getSpeed() {
        return this.speed;
    }

    /**
     * Accepts any int, including zero or negative values; no range is checked here.
     */
    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }
}
