/*
 * Holds one activity result (request code, result code and data intent) as a Parcelable, so it can
 * sit in a saved-state Bundle and be rebuilt from it later.
 */
package de.rendavia.mticket;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An activity result that a fragment received while it could not handle it yet. It is kept in the
 * fragment's saved state until it is replayed.
 */
public class ActivityResult implements Parcelable {

    private final int mRequestCode;
    private final int mResultCode;
    private final Intent mData;

    public ActivityResult(int requestCode, int resultCode, Intent data) {
        mRequestCode = requestCode;
        mResultCode = resultCode;
        mData = data;
    }

    /**
     * Reads the two ints and then the intent in exactly the order writeToParcel writes them;
     * changing the order on one side only would shift every field. The intent may be null, because
     * writeParcelable accepts null.
     */
    protected ActivityResult(Parcel in) {
        mRequestCode = in.readInt();
        mResultCode = in.readInt();
        mData = in.readParcelable(Intent.class.getClassLoader());
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getData() {
        return mData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestCode);
        dest.writeInt(mResultCode);
        dest.writeParcelable(mData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires this field; Android looks it up by the exact name CREATOR
     * through reflection.
     */
    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel in) {
            return new ActivityResult(in);
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
}
