/*
 * Animated image content: the key comes from the image parent, and the animation parameters hold
 * the movement settings. Those parameters are null until filled.
 */
package de.rendavia.mticket.model.ticket;

/**
 * An image moved by a linear or circular security animation.
 */
public class TicketHeaderContentImageAnimated extends TicketHeaderContentImage {

    private TicketHeaderAnimationParams animation;

    public TicketHeaderContentImageAnimated() {
    }

    @Override
    public String getType() {
        return TYPE_ANIMATED_IMAGE;
    }

    public TicketHeaderAnimationParams getAnimation() {
        return animation;
    }
}
