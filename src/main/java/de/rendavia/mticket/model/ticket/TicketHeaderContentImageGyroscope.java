/*
 * Image content that differs from its parent only in the type constant returned by getType.
 */
package de.rendavia.mticket.model.ticket;

/**
 * An image that moves with the device's motion sensor.
 */
public class TicketHeaderContentImageGyroscope extends TicketHeaderContentImage {

    public TicketHeaderContentImageGyroscope() {
    }

    @Override
    public String getType() {
        return TYPE_GYROSCOPE_IMAGE;
    }
}
