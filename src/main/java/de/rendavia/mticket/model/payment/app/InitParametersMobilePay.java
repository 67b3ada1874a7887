/*
 * Extends the shared initialization parameters with a redirect URI for the mobile pay app and
 * parcels it. writeToParcel writes the base fields and then the URI, and the Parcel constructor
 * reads them in that same order after super(in).
 */
package de.rendavia.mticket.model.payment.app;

import android.os.Parcel;
import android.os.Parcelable;

public class InitParametersMobilePay extends InitParameters {
    /**
     * Static creator the Parcelable contract requires; it rebuilds instances through the public
     * Parcel constructor.
     */
    public static final Parcelable.Creator<InitParametersMobilePay> CREATOR =
            new Parcelable.Creator<InitParametersMobilePay>() {

                @Override
                public InitParametersMobilePay createFromParcel(Parcel source) {
                    return new InitParametersMobilePay(source);
                }

                @Override
                public InitParametersMobilePay[] newArray(int size) {
                    return new InitParametersMobilePay[size];
                }
            };

    private String mobilePayAppRedirectUri;

    public InitParametersMobilePay() {
    }

    public String getMobilePayAppRedirectUri() {
        return mobilePayAppRedirectUri;
    }

    public void setMobilePayAppRedirectUri(String mobilePayAppRedirectUri) {
        this.mobilePayAppRedirectUri = mobilePayAppRedirectUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mobilePayAppRedirectUri);
    }

    public InitParametersMobilePay(Parcel in) {
        // The base class reads its fields first, matching the super.writeToParcel call that comes
        // before the URI when writing.
        super(in);
        this.mobilePayAppRedirectUri = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
