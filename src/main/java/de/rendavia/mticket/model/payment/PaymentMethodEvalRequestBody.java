/*
 * Request body for evaluating a payment method, carrying an id and a query string. It extends
 * EosRequestBody and is Parcelable. writeToParcel writes the two strings in order and the Parcel
 * constructor reads them back the same way.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.EosRequestBody;

public class PaymentMethodEvalRequestBody extends EosRequestBody implements Parcelable {

    public static final String TAG = "PaymentMethodEvalRequestBody";

    private String id;

    private String query;

    public PaymentMethodEvalRequestBody() {
    }

    /**
     * Stores both strings as given; either may be null, and a null is written and read back as a
     * null string.
     */
    public  PaymentMethodEvalRequestBody(String id, String query) {
        this.id = id;
        this.query = query;
    }

    /**
     * Reads id before query, matching the write order; swapping either side would exchange the two
     * values.
     */
    public PaymentMethodEvalRequestBody(Parcel in) {
        id = in.readString();
        query = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getQuery() {
        return query;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id goes first and the query second, as the Parcel constructor expects.
        dest.writeString(id);
        dest.writeString(query);
    }

    public static final Creator<PaymentMethodEvalRequestBody> CREATOR = new Creator<PaymentMethodEvalRequestBody>() {
        @Override
        public PaymentMethodEvalRequestBody createFromParcel(Parcel in) {
            return new PaymentMethodEvalRequestBody(in);
        }

        @Override
        public PaymentMethodEvalRequestBody[] newArray(int size) {
            return new PaymentMethodEvalRequestBody[size];
        }
    };
}
