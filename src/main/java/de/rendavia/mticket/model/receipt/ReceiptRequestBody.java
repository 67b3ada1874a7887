/*
 * Request body that asks for receipts of ordered tickets, delivered either by email or to the app.
 * The no-argument constructor selects app delivery, and the String constructor selects email
 * delivery and stores the address. Order numbers and tickets are set afterwards through the
 * setters. For Parcelable transport, writeToParcel and the Parcel constructor must handle the four
 * fields in the same order: tickets, order numbers, delivery method, email.
 */
package de.rendavia.mticket.model.receipt;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Request for the receipts of ordered tickets.
 */
public class ReceiptRequestBody implements Parcelable, Cloneable {

    /**
     * Delivery by email.
     */
    public static final String DELIVERY_EMAIL = "email";

    /**
     * Delivery via push to device.
     */
    public static final String DELIVERY_DOWNLOAD = "app";


    /**
     * Snake_case field names match JSON keys under Gson's default naming.
     */
    private ArrayList<String> order_number;
    private Ticket[] tickets;
    private String delivery_method;
    private String email;


    /**
     * Gson uses an available no-argument constructor, so a missing delivery_method in the JSON
     * still leaves "app" in place.
     */
    public ReceiptRequestBody() {
        //Gson
        this.delivery_method = DELIVERY_DOWNLOAD;
    }


    public void setOrderNumbers(ArrayList<String> order_number) {
        this.order_number = order_number;
    }

    public void setTickets(Ticket[] tickets) {
        this.tickets = tickets;
    }


    /**
     * CTOR for email request
     */
    public ReceiptRequestBody(String email) {
        // This path leaves tickets and order_number null until their setters are called.
        this.delivery_method = DELIVERY_EMAIL;
        this.email = email;
    }

    // ------------------------- Parcelable ------------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Tickets go first as a typed array, so the reader must rebuild them with Ticket.CREATOR
     * before it reads the string fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(this.tickets, flags);
        dest.writeStringList(this.order_number);
        dest.writeString(this.delivery_method);
        dest.writeString(this.email);
    }

    protected ReceiptRequestBody(Parcel in) {
        // A null array written by writeTypedArray comes back as null.
        this.tickets = in.createTypedArray(Ticket.CREATOR);
        this.order_number = in.createStringArrayList();
        this.delivery_method = in.readString();
        this.email = in.readString();
    }

    public static final Creator<ReceiptRequestBody> CREATOR = new Creator<ReceiptRequestBody>() {
        @Override
        public ReceiptRequestBody createFromParcel(Parcel source) {
            return new ReceiptRequestBody(source);
        }

        @Override
        public ReceiptRequestBody[] newArray(int size) {
            return new ReceiptRequestBody[size];
        }
    };
}
