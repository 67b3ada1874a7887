/*
 * Ticket header holding one TicketHeaderCompilation per state (global, valid, warn, future,
 * invalid), plus a fixed flag, a height of 50 and a warn time of 120 by default. Gson maps the
 * "warn_time" JSON field onto warnTime. Emptiness and equality depend only on the compilations and
 * warn time, never on height or fixed.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.annotations.SerializedName;

public class TicketHeader implements Header {

    private boolean fixed = false;

    @SerializedName("warn_time")
    private int warnTime = 120;

    private int height = 50;
    /**
     * Has no explicit initializer, unlike the four below, but still starts as null;
     * BaseTicketTemplateContent.ipsiHeaderHack is one place that sets it.
     */
    private TicketHeaderCompilation global;
    private TicketHeaderCompilation valid = null;
    private TicketHeaderCompilation warn = null;
    private TicketHeaderCompilation future = null;
    private TicketHeaderCompilation invalid = null;

    /**
     * True only when all five compilations are null; height, fixed and warnTime do not count, so a
     * header whose height alone was changed is still empty.
     */
    public boolean isEmpty() {
        return global == null && valid == null && warn == null && future == null && invalid == null;
    }

    public void setWarnTime(int warnTime) {
        this.warnTime = warnTime;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns whether the header is fixed
     *
     * @return True or False
     */
    public boolean isFixed() {
        return fixed;
    }

    /**
     * Sets whether the header is fixed
     *
     * @param fixed True for fixed or False for not fixed
     */
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public int getWarnTime() {
        return warnTime;
    }

    public TicketHeaderCompilation getValidCompilation() {
        return valid;
    }

    public TicketHeaderCompilation getInvalidCompilation() {
        return invalid;
    }

    public TicketHeaderCompilation getWarnCompilation() {
        return warn;
    }

    public TicketHeaderCompilation getFutureCompilation() {
        return future;
    }

    public TicketHeaderCompilation getGlobalCompilation() {
        return global;
    }

    public void setValidCompilation(TicketHeaderCompilation valid) {
        this.valid = valid;
    }

    public void setInvalidCompilation(TicketHeaderCompilation invalid) {
        this.invalid = invalid;
    }

    public void setWarnCompilation(TicketHeaderCompilation warn) {

        this.warn = warn;
    }

    public void setFutureCompilation(TicketHeaderCompilation future) {
        this.future = future;
    }

    public void setGlobalCompilation(TicketHeaderCompilation global) {
        this.global = global;
    }

    /**
     * Folds the five compilations in alphabetical order and then warnTime, with multiplier 31 and
     * null counted as 0. Example: with all compilations null and warnTime 120 the result runs 1,
     * 31, 961, 29791, 923521, 28629151, then 31 × 28629151 + 120 = 887503801.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.future == null) ? 0 : this.future.hashCode());
        result = prime * result + ((this.global == null) ? 0 : this.global.hashCode());
        result = prime * result + ((this.invalid == null) ? 0 : this.invalid.hashCode());
        result = prime * result + ((this.valid == null) ? 0 : this.valid.hashCode());
        result = prime * result + ((this.warn == null) ? 0 : this.warn.hashCode());
        result = prime * result + this.warnTime;
        return result;
    }

    /**
     * Compares the same six fields hashCode uses, so equal headers hash alike; two headers that
     * differ only in height or fixed are equal.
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
        // The getClass check above makes this cast safe to run and means a subclass instance never
        // equals a TicketHeader.
        TicketHeader other = (TicketHeader) obj;
        if (this.future == null) {
            if (other.future != null) {
                return false;
            }
        } else if (!this.future.equals(other.future)) {
            return false;
        }
        if (this.global == null) {
            if (other.global != null) {
                return false;
            }
        } else if (!this.global.equals(other.global)) {
            return false;
        }
        if (this.invalid == null) {
            if (other.invalid != null) {
                return false;
            }
        } else if (!this.invalid.equals(other.invalid)) {
            return false;
        }
        if (this.valid == null) {
            if (other.valid != null) {
                return false;
            }
        } else if (!this.valid.equals(other.valid)) {
            return false;
        }
        if (this.warn == null) {
            if (other.warn != null) {
                return false;
            }
        } else if (!this.warn.equals(other.warn)) {
            return false;
        }
        return this.warnTime == other.warnTime;
    }

}
