/*
 * Plain data holder for one receipt answer to a ticket request: a message, a URL, an ordering
 * value and a list of ordered product strings. Gson fills it through the no-argument constructor,
 * and the getters expose the values unchanged. It can be passed between Android components as a
 * Parcelable: writeToParcel flattens the four fields and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package de.rendavia.mticket.model.receipt;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Response for a request for a ticket via email or push.
 */

public class Receipt implements Parcelable, Cloneable {

    private String message;
    private String url;
    private String ordering;
    private ArrayList<String> order_products;

    public Receipt() {
        // Gson
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<String> getOrderProducts() {
        return order_products;
    }

    public String getOrdering() {
        return ordering;
    }

    public String getUrl() {
        return url;
    }

    // ------------------------- Parcelable ------------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the three strings and then the list; the Parcel constructor must read them in exactly
     * this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.message);
        dest.writeString(this.url);
        dest.writeString(this.ordering);
        dest.writeStringList(this.order_products);
    }

    protected Receipt(Parcel in) {
        this.message = in.readString();
        this.url = in.readString();
        this.ordering = in.readString();
        // A list written as null comes back as null here, not as an empty list.
        this.order_products = in.createStringArrayList();
    }

    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel source) {
            return new Receipt(source);
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };
}
