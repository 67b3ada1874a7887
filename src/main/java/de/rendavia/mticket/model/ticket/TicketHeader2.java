/*
 * Layout-based ticket header holding one TicketHeaderLayout per state, two return-trip states
 * among them, plus a type string and a warn time of 120 by default. The SerializedName annotations
 * tell Gson which snake_case JSON names fill the camelCase fields. equals and hashCode are not
 * overridden, so two instances are equal only when they are the same object.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.annotations.SerializedName;

public class TicketHeader2 implements Header {

    /**
     * The instance type field starts as "" and changes only through setType; nothing in this class
     * compares it with this constant.
     */
    public static final String TYPE = "eos2.0";

    private String type = "";
    private TicketHeaderLayout global;
    private TicketHeaderLayout valid = null;
    private TicketHeaderLayout warn = null;
    private TicketHeaderLayout future = null;
    private TicketHeaderLayout invalid = null;

    @SerializedName("return_trip_activation_pending")
    private TicketHeaderLayout returnTripActivationPending = null;

    @SerializedName("return_trip_valid")
    private TicketHeaderLayout returnTripValid = null;

    @SerializedName("warn_time")
    private int warnTime = 120;

    public String getType() {
        return type;
    }

    public TicketHeaderLayout getValidHeaderLayout() {
        return valid;
    }

    public TicketHeaderLayout getInvalidHeaderLayout() {
        return invalid;
    }

    public TicketHeaderLayout getWarnHeaderLayout() {
        return warn;
    }

    public TicketHeaderLayout getFutureHeaderLayout() {
        return future;
    }

    public TicketHeaderLayout getGlobalHeaderLayout() {
        return global;
    }

    public TicketHeaderLayout getReturnTripActivationPendingLayout() {
        return returnTripActivationPending;
    }

    public TicketHeaderLayout getReturnTripValidLayout() {
        return returnTripValid;
    }

    public void setValidHeaderLayout(TicketHeaderLayout valid) {
        this.valid = valid;
    }

    public void setInvalidHeaderLayout(TicketHeaderLayout invalid) {
        this.invalid = invalid;
    }

    public void setWarnHeaderLayout(TicketHeaderLayout warn) {

        this.warn = warn;
    }

    public void setFutureHeaderLayout(TicketHeaderLayout future) {
        this.future = future;
    }

    public void setGlobalHeaderLayout(TicketHeaderLayout global) {
        this.global = global;
    }

    public void setReturnTripActivationPendingLayout(TicketHeaderLayout returnTripActivationPending) {
        this.returnTripActivationPending = returnTripActivationPending;
    }

    public void setReturnTripValidLayout(TicketHeaderLayout returnTripValid) {
        this.returnTripValid = returnTripValid;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * All seven layouts must be null for the header to count as empty; type and warnTime are
     * ignored.
     */
    public boolean isEmpty() {
        return global == null && valid == null && warn == null && future == null && invalid == null && returnTripActivationPending == null && returnTripValid == null;
    }

    public int getWarnTime() {
        return warnTime;
    }

    public void setWarnTime(int warnTime) {
        this.warnTime = warnTime;
    }

    /**
     * Lists every field; each layout appears through its own toString, and a null layout prints as
     * "null".
     */
    @Override
    public String toString() {
        return "TicketHeader2{" + "type='" + type + '\'' + ", global=" + global + ", valid="
            + valid + ", warn=" + warn + ", future=" + future + ", invalid=" + invalid
            + ", returnTripActivationPending=" + returnTripActivationPending
            + ", returnTripValid=" + returnTripValid + ", warnTime=" + warnTime + '}';
    }
}
