/*
 * Gson-mapped holder for a ticket's optional "return_trip" activation entry. hasReturnTrip reports
 * whether that entry was present, and equality and hashing depend only on that one item, with two
 * absent items counting as equal.
 */
package de.rendavia.mticket.model.ticket.activation;

import com.google.gson.annotations.SerializedName;

public class Activation {

    @SerializedName("return_trip")
    private ActivationItem returnTrip;

    public ActivationItem getReturnTrip() {
        return returnTrip;
    }

    public void setReturnTrip(ActivationItem returnTrip) {
        this.returnTrip = returnTrip;
    }

    public boolean hasReturnTrip() {
        return returnTrip != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {return true;}
        if (!(o instanceof Activation)) {return false;}

        Activation that = (Activation) o;

        return returnTrip != null ? returnTrip.equals(that.returnTrip) : that.returnTrip == null;
    }

    @Override
    public int hashCode() {
        return returnTrip != null ? returnTrip.hashCode() : 0;
    }
}
