/*
 * Holds a FieldIdentifier paired with an int code as an immutable value that Android can pass
 * between components in a Parcel. Equality and hashing both use the identifier and the code, and a
 * null identifier is allowed in each. writeToParcel writes the identifier first and the code
 * second, and the Parcel constructor reads them back in that same order, so the two must always be
 * changed together.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.view.FieldIdentifier;

public class FieldRequest implements Parcelable {

    private final static String TAG = "FieldRequest";

    /**
     * Android rebuilds instances through this creator, which simply delegates to the Parcel
     * constructor at the end of the class.
     */
    public static final Parcelable.Creator<FieldRequest> CREATOR = new Parcelable.Creator<FieldRequest>() {
        public FieldRequest createFromParcel(Parcel in) {
            return new FieldRequest(in);
        }

        public FieldRequest[] newArray(int size) {
            return new FieldRequest[size];
        }
    };

    private final FieldIdentifier mIdent;
    private final int mCode;

    public FieldRequest(FieldIdentifier ident, int code) {
        mIdent = ident;
        mCode = code;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            final FieldRequest other = (FieldRequest) obj;
            if (mCode != other.mCode) {
                return false;
            } else if (mIdent == null ? other.mIdent != null : !mIdent.equals(other.mIdent)) {
                return false;
            }
            return true;
        }
    }

    public int getCode() {
        return mCode;
    }

    public FieldIdentifier getIdent() {
        return mIdent;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mCode;
        // A null identifier adds 0; for example, code 5 with a null identifier gives 31 * (31 * 1
        // + 5) + 0 = 1116.
        result = prime * result + ((mIdent == null) ? 0 : mIdent.hashCode());
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append("FieldRequest{");
        result.append("ident=").append(mIdent);
        result.append(" code=").append(mCode);
        result.append("}");
        return result.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mIdent, flags);
        dest.writeInt(mCode);
    }

    public FieldRequest(Parcel in) {
        // The FieldIdentifier class loader lets readParcelable instantiate the nested identifier,
        // which was written first.
        mIdent = in.readParcelable(FieldIdentifier.class.getClassLoader());
        mCode = in.readInt();
    }
}
