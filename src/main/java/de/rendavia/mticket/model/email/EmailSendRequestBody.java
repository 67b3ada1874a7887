/*
 * Carries a username as the JSON body of an email-sending request, and can also travel between
 * Android components as a Parcelable. The parcel holds only the username string, so writeToParcel
 * and the Parcel constructor must change together if fields are added.
 */
package de.rendavia.mticket.model.email;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.GsonUtils;

/**
 * A special object to be sent in the request body to send email.
 */
public class EmailSendRequestBody implements Parcelable {

    private String username;

    public EmailSendRequestBody() {
    }

    public EmailSendRequestBody(String username) {
        this.username = username;
    }

    /**
     * Gson serializes every non-transient field of this object through the shared instance, so any
     * field added to the class also becomes part of the request body.
     */
    public String getBodyAsString() {
        return GsonUtils.getGson().toJson(this);
    }

    public String getUsername() {
        return username;
    }

    /*
        Parcelable constructor, writeToParcel and CREATOR
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
    }

    public EmailSendRequestBody(Parcel in) {
        username = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EmailSendRequestBody> CREATOR = new Creator<EmailSendRequestBody>() {
        @Override
        public EmailSendRequestBody createFromParcel(Parcel in) {
            return new EmailSendRequestBody(in);
        }

        @Override
        public EmailSendRequestBody[] newArray(int size) {
            return new EmailSendRequestBody[size];
        }
    };
}
