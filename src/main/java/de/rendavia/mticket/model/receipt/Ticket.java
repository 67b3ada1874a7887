/*
 * Identifies one purchased ticket by purchase id and customer code for a receipt request.
 * ReceiptRequestBody carries an array of these and rebuilds them through CREATOR. The two strings
 * are parcelled in field order.
 */
package de.rendavia.mticket.model.receipt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ticket to request in order the receipts.
 */
public class Ticket implements Parcelable {

    private String purchase_id;
    private String customer_code;

    /**
     * CTOR.
     */
    public Ticket(String purchase_id, String customer_code) {
        this.purchase_id = purchase_id;
        this.customer_code = customer_code;
    }

    // ------------------------- Parcelable ------------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor below: purchase_id first, then
     * customer_code.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.purchase_id);
        dest.writeString(this.customer_code);
    }

    /**
     * Public, and reached through CREATOR when ReceiptRequestBody reads its typed array.
     */
    public Ticket(Parcel in) {
        this.purchase_id = in.readString();
        this.customer_code = in.readString();
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel source) {
            return new Ticket(source);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
}
