/*
 * Linear security-animation settings: type starts as "linear", direction is null until set, speed
 * is 100 and mode is "repeat". The constants name direction and mode strings. Equality and hashing
 * cover type, direction, mode and speed but not the inherited switched flag.
 */
package de.rendavia.mticket.model.ticket;

public class TicketHeaderAnimationParamsLinear extends TicketHeaderAnimationParams {

    /*
    Security Animation directions
    */
    public static final String DIRECTION_HORIZONTAL = "horizontal";
    public static final String DIRECTION_VERTICAL = "vertical";

    public static final String MODE_REPEAT = "repeat";
    public static final String MODE_REPEAT_MIRRORED = "repeat_mirrored";
    public static final String MODE_REPEAT_REVERSED = "repeat_reversed";

    /**
     * No setter in this class changes type; getType returns whatever this field holds.
     */
    private String type = TYPE_LINEAR;
    private String direction;
    private int speed = 100;
    private String mode = MODE_REPEAT;

    /**
     * Combines direction, mode, speed and type with multiplier 31, counting null strings as 0;
     * switched is left out, as in equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.direction == null) ? 0 : this.direction.hashCode());
        result = prime * result + ((this.mode == null) ? 0 : this.mode.hashCode());
        result = prime * result + this.speed;
        result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
        return result;
    }

    /**
     * Two params that differ only in switched are equal, and because of the getClass check an
     * instance never equals another subclass of TicketHeaderAnimationParams.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TicketHeaderAnimationParamsLinear other = (TicketHeaderAnimationParamsLinear) obj;
        if (this.direction == null) {
            if (other.direction != null) {
                return false;
            }
        } else if (!this.direction.equals(other.direction)) {
            return false;
        }
        if (this.mode == null) {
            if (other.mode != null) {
                return false;
            }
        } else if (!this.mode.equals(other.mode)) {
            return false;
        }
        if (this.speed != other.speed) {
            return false;
        }
        if (this.type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!this.type.equals(other.type)) {
            return false;
        }
        return true;
    }

    @Override
    public String getType() {
        return this.type;
    }

    public String getDirection() {
        return this.direction;
    }

    public String getMode() {
        return this.mode;
    }

    @Override
    public int getSpeed() {
        return this.speed;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /**
     * Adds direction and mode to the base text, so a fresh instance prints " ANIMATION: type:
     * linear switched: false speed: 100 direction: null mode: repeat".
     */
    public String toString() {
        return super.toString()
                + " direction: " + getDirection()
                + " mode: " + getMode();
    }

}
