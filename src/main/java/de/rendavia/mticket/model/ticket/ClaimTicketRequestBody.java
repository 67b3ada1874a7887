/*
 * Request body that carries one ticket id, made Parcelable so Android can pass it in a Parcel.
 */
package de.rendavia.mticket.model.ticket;

import android.os.Parcel;
import android.os.Parcelable;

public class ClaimTicketRequestBody implements Parcelable {

    String ticket_id;

    public ClaimTicketRequestBody() {
    }

    public void setTicketId(String ticket_id) {
        this.ticket_id = ticket_id;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes only ticket_id; the Parcel constructor must read fields back in this same order, so a
     * new field has to be added to both.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ticket_id);
    }

    /**
     * Android uses CREATOR to rebuild single instances and typed arrays from a Parcel.
     */
    public static final Parcelable.Creator<ClaimTicketRequestBody> CREATOR =
            new Parcelable.Creator<ClaimTicketRequestBody>() {
                public ClaimTicketRequestBody createFromParcel(Parcel in) {
                    return new ClaimTicketRequestBody(in);
                }

                public ClaimTicketRequestBody[] newArray(int size) {
                    return new ClaimTicketRequestBody[size];
                }
            };

    public ClaimTicketRequestBody(Parcel in) {

        this.ticket_id = in.readString();

    }

}
