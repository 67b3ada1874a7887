/*
 * Request body for adding a payment method: an id, a string map of payment method data and an
 * optional string map of browser parameters. It extends EosRequestBody and is Parcelable.
 * writeToParcel writes id, payment method and browser parameters in that order, and the Parcel
 * constructor reads them back in the same order. getPaymentDoneUri reads the "done_url" entry from
 * the payment method map and turns it into a Uri.
 */
package de.rendavia.mticket.model.payment;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.EosRequestBody;

import java.util.HashMap;
import java.util.Map;

public class PaymentMethodAddRequestBody extends EosRequestBody implements Parcelable {

    public static final String TAG = "PaymentMethodAddRequestBody";

    private String id;

    private Map<String, String> payment_method;

    private Map<String, String> browser_parameters;

    public PaymentMethodAddRequestBody() {
    }

    public PaymentMethodAddRequestBody(String id) {
        this(id, null, null);
    }

    public PaymentMethodAddRequestBody(String id, Map<String, String> paymentMethodData) {
        this(id, paymentMethodData, null);
    }

    /**
     * Stores the given maps as they are, without copying, so later changes by the caller show in
     * this body.
     */
    public PaymentMethodAddRequestBody(String id, Map<String, String> paymentMethodData, Map<String, String> browser_parameters) {
        this.id = id;
        this.payment_method = paymentMethodData;
        this.browser_parameters = browser_parameters;
    }

    /**
     * Each map is created as a new HashMap before readMap fills it, so a body rebuilt from a
     * parcel always has non-null maps. The read order must match writeToParcel.
     */
    public PaymentMethodAddRequestBody(Parcel in) {
        id = in.readString();

        payment_method = new HashMap<>();
        in.readMap(payment_method, getClass().getClassLoader());
        browser_parameters = new HashMap<>();
        in.readMap(browser_parameters, getClass().getClassLoader());
    }

    public Map<String, String> getBrowserParameters() {
        return browser_parameters;
    }

    public String getId() {
        return id;
    }

    public Uri getPaymentDoneUri() {
        if (payment_method == null) {
            return null;
        }
        String donePage = payment_method.get("done_url");
        if (donePage == null) {
            return null;
        }

        return Uri.parse(donePage);
    }

    public Map<String, String> getPaymentMethod() {
        return payment_method;
    }

    /**
     * Takes a HashMap, though the field and the constructor accept any Map.
     */
    public void setBrowserParameters(HashMap<String, String> browser_parameters) {
        this.browser_parameters = browser_parameters;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPaymentMethod(Map<String, String> paymentMethodData) {
        this.payment_method = paymentMethodData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id first, then the two maps, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeMap(payment_method);
        dest.writeMap(browser_parameters);
    }

    public static final Creator<PaymentMethodAddRequestBody> CREATOR = new Creator<PaymentMethodAddRequestBody>() {
        @Override
        public PaymentMethodAddRequestBody createFromParcel(Parcel in) {
            return new PaymentMethodAddRequestBody(in);
        }

        @Override
        public PaymentMethodAddRequestBody[] newArray(int size) {
            return new PaymentMethodAddRequestBody[size];
        }
    };
}
