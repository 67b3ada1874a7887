/*
 * Holds the three strings (ref, path, service) that identify a product on a TICKeos backend
 * directly, and lets that identity travel between Android components as a Parcelable. It can be
 * built from raw strings, from TICKeosMobileShopRelationData, or from a Parcel. Equality and
 * hashing cover all three fields and treat null as a value of its own. Because equals compares
 * getClass(), a subclass instance never equals a plain instance, even with the same strings.
 * isExternalProduct only reports a usable identifier when every field holds visible text.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.TICKeosMobileShopRelationData;

/**
 * This identifies products from all TICKeos backends directly and not from a known product which
 * was provided by the TICKeos backend beforehand.
 */
public class ExternalProductIdentifier implements ExternalProductIdentification, Parcelable {

    private static final String TAG = "ExternalProductIdentifier";

    private String ref;
    private String path;
    private String service;

    public ExternalProductIdentifier(String ref, String path, String service) {
        this.ref = ref;
        this.path = path;
        this.service = service;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExternalProductIdentifier external = (ExternalProductIdentifier) o;

        // Each field is compared null-safely, so two nulls match but a null never matches a set
        // value.
        if (ref != null ? !ref.equals(external.ref) : external.ref != null) {
            return false;
        }
        if (service != null ? !service.equals(external.service) : external.service != null) {
            return false;
        }
        return path != null ? path.equals(external.path) : external.path == null;
    }

    @Override
    public String getProductPath() {
        return path;
    }

    @Override
    public String getProductRef() {
        return ref;
    }

    @Override
    public String getProductService() {
        return service;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals checks, with null counted as 0, so equal
        // objects hash alike.
        int result = ref != null ? ref.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        result = 31 * result + (service != null ? service.hashCode() : 0);
        return result;
    }

    /**
     * TextUtils.isGraphic needs at least one printable, non-whitespace character. For example, ref
     * = "  " or "" makes this return false even though the field is not null.
     */
    @Override
    public boolean isExternalProduct() {
        // ref, path and service must all be set
        if ((ref == null || !TextUtils.isGraphic(ref))
                || (path == null || !TextUtils.isGraphic(path))
                || (service == null || !TextUtils.isGraphic(service))) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ExternalProductIdentifier{");
        sb.append("ref=").append(ref);
        sb.append(" path=").append(path);
        sb.append(" service=").append(service);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order ref, path, service must match the read order in the Parcel constructor
        // below, or the fields come back swapped.
        dest.writeString(ref);
        dest.writeString(path);
        dest.writeString(service);
    }

    /**
     * Copies the TMS reference, path and service as given, so any of them may be null here;
     * isExternalProduct then reports false.
     */
    public ExternalProductIdentifier(TICKeosMobileShopRelationData tmsRelationData) {
        this.ref = tmsRelationData.getTMSReference();
        this.path = tmsRelationData.getTMSPath();
        this.service = tmsRelationData.getTMSService();
    }

    protected ExternalProductIdentifier(Parcel in) {
        this.ref = in.readString();
        this.path = in.readString();
        this.service = in.readString();
    }

    public static final Creator<ExternalProductIdentifier> CREATOR = new Creator<ExternalProductIdentifier>() {
        @Override
        public ExternalProductIdentifier createFromParcel(Parcel source) {
            return new ExternalProductIdentifier(source);
        }

        @Override
        public ExternalProductIdentifier[] newArray(int size) {
            return new ExternalProductIdentifier[size];
        }
    };
}
