/*
 * Holds the optional message returned for a forgotten-password request and passes it through a
 * Parcel as a single string. Writing and reading both handle only that one field.
 */
package de.rendavia.mticket.model.password;

import android.os.Parcel;
import android.os.Parcelable;

public class PasswordForgotResponse implements Parcelable {

    private String message;

    public String getMessage() {
        return message;
    }

    /**
     * A message made only of spaces trims to length 0 and counts as absent, so "  " gives false
     * and " ok " gives true.
     */
    public boolean hasMessage() {
        return message != null && message.trim().length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The Parcel constructor reads this single string back, so any new field must be added to
        // both methods at the same position.
        dest.writeString(this.message);
    }

    public PasswordForgotResponse() {
    }

    private PasswordForgotResponse(final Parcel in) {
        this.message = in.readString();
    }

    public static final Parcelable.Creator<PasswordForgotResponse> CREATOR = new Parcelable.Creator<PasswordForgotResponse>() {
        @Override
        public PasswordForgotResponse createFromParcel(final Parcel source) {
            return new PasswordForgotResponse(source);
        }

        @Override
        public PasswordForgotResponse[] newArray(final int size) {
            return new PasswordForgotResponse[size];
        }
    };
}
