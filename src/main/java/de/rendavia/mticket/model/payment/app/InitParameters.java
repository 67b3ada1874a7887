/*
 * Forms the Parcelable base of the payment app start parameters. It reads and writes only the type
 * string. A subclass must call the Parcel constructor and writeToParcel of this class before
 * handling its own fields, so that the type always comes first in the Parcel.
 */
package de.rendavia.mticket.model.payment.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the parameters a payment app is started with. The "type" ("GooglePay", "MobilePay")
 * selects the subclass in PaymentInitParametersDeserializer. Subclasses write and read their own
 * fields after the ones of this class.
 */
public abstract class InitParameters implements Parcelable {
    /**
     * There is no setter; a concrete subclass instance gets the type through deserialization.
     */
    private String type;

    public InitParameters() {
    }

    /**
     * Subclass Parcel constructors must call this first, because the type is the first value in
     * the Parcel.
     */
    protected InitParameters(Parcel in) {
        type = in.readString();
    }

    public String getType() {
        return type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Overriding methods must call this before writing their own fields, so the order matches
        // the Parcel constructor.
        dest.writeString(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
