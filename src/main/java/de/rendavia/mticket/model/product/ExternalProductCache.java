/*
 * Couples a GUID with a BaseRelationProduct and the moment the pair was created, and carries all
 * three through Parcels. The public constructor takes the time from the clock, while the Parcel
 * constructor restores the stored time, so an unparceled copy keeps its original age.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ExternalProductCache implements Parcelable {

    private final String mGuid;
    private final BaseRelationProduct mExternalProduct;
    private final Date mCreatedAt;

    public ExternalProductCache(String guid, BaseRelationProduct externalProduct) {
        mGuid = guid;
        mExternalProduct = externalProduct;
        mCreatedAt = new Date();
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public BaseRelationProduct getExternalProduct() {
        return mExternalProduct;
    }

    public String getGuid() {
        return mGuid;
    }

    @Override
    public String toString() {
        return "ExternalProductCache{" +
                "mGuid='" + mGuid + '\'' +
                ", mExternalProduct=" + mExternalProduct +
                ", mCreatedAt=" + mCreatedAt +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGuid);
        dest.writeParcelable(mExternalProduct, flags);
        // -1 stands for a missing time. The public constructor always sets a time, so a null
        // mCreatedAt can only come from a parcel that holds -1.
        dest.writeLong(mCreatedAt != null ? mCreatedAt.getTime() : -1);
    }

    /**
     * Reads the GUID, then the product, then the time, matching the order writeToParcel uses.
     */
    protected ExternalProductCache(Parcel in) {
        mGuid = in.readString();
        mExternalProduct = in.readParcelable(BaseRelationProduct.class.getClassLoader());
        long tmpMCreatedAt = in.readLong();
        mCreatedAt = tmpMCreatedAt != -1 ? new Date(tmpMCreatedAt) : null;
    }

    public static final Creator<ExternalProductCache> CREATOR = new Creator<>() {
        @Override
        public ExternalProductCache createFromParcel(Parcel source) {
            return new ExternalProductCache(source);
        }

        @Override
        public ExternalProductCache[] newArray(int size) {
            return new ExternalProductCache[size];
        }
    };

}
