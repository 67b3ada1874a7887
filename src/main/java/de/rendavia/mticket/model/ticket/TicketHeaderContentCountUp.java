/*
 * Count-up variant of the count content, adding one flag that defaults to false.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.annotations.SerializedName;

/**
 * Counts up from the begin of the current ticket state, or shows the header's warn time blinking
 * when use_warn_time is set.
 */
public class TicketHeaderContentCountUp extends TicketHeaderContentCount {

    /**
     * Stays false unless the serialized key use_warn_time sets it, and there is no setter.
     */
    @SerializedName("use_warn_time")
    private boolean useWarnTime = false;

    public TicketHeaderContentCountUp() {
    }

    @Override
    public String getType() {
        return TYPE_COUNTUP;
    }

    public boolean isUseWarnTime() {
        return useWarnTime;
    }
}
