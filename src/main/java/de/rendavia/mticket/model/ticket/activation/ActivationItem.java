/*
 * Gson-mapped description of one activation option, read from "button_text", "duration" and
 * "max_validity_end" and exposed through plain getters and setters.
 */
package de.rendavia.mticket.model.ticket.activation;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ActivationItem {

    @SerializedName("button_text")
    private String buttonText;
    private long duration;
    @SerializedName("max_validity_end")
    private Date maxValidityEnd;

    public String getButtonText() {
        return buttonText;
    }

    public long getDuration() {
        return duration;
    }

    public Date getMaxValidityEnd() {
        return maxValidityEnd;
    }

    public void setButtonText(final String buttonText) {
        this.buttonText = buttonText;
    }

    public void setDuration(final long duration) {
        this.duration = duration;
    }

    public void setMaxValidityEnd(final Date maxValidityEnd) {
        this.maxValidityEnd = maxValidityEnd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (!(o instanceof ActivationItem)) {return false;}

        ActivationItem that = (ActivationItem) o;

        // Equality compares only duration and buttonText, so two items that differ just in
        // maxValidityEnd are equal; hashCode leaves that field out as well, which keeps the two
        // consistent.
        if (duration != that.duration) {return false;}
        return buttonText != null ? buttonText.equals(that.buttonText) : that.buttonText == null;
    }

    @Override
    public int hashCode() {
        int result = buttonText != null ? buttonText.hashCode() : 0;
        // Folds the 64-bit duration into an int by XOR-ing its high and low halves, the same mix
        // Long.hashCode uses.
        result = 31 * result + (int) (duration ^ (duration >>> 32));
        return result;
    }
}
