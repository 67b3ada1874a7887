/*
 * Abstract animation settings: subclasses supply the type and speed, and the switched flag is kept
 * here.
 */
package de.rendavia.mticket.model.ticket;

public abstract class TicketHeaderAnimationParams {

    public static final String TYPE = "type";
    public static final String ANIMATION = "animation";

    /*
    Security Animation types
     */
    public static final String TYPE_LINEAR = "linear";
    public static final String TYPE_CIRCULAR = "circular";
    protected boolean switched = false;

    public boolean isSwitched() {
        return switched;
    }

    public void setSwitched(boolean switched) {
        this.switched = switched;
    }

    public abstract String getType();
    public abstract void setSpeed(int speed);
    public abstract int getSpeed();

    /**
     * Calls the abstract getters, so the printed type and speed come from the subclass, which can
     * append its own fields.
     */
    @Override
    public String toString() {
        return " ANIMATION: type: " + getType()
                + " switched: " + isSwitched()
                + " speed: " + getSpeed();
    }

}
