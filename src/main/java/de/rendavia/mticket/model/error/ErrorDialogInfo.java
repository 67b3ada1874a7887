package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/**
 * Holds an error message and an optional list of dialog actions, both written to and read from a
 * Parcel in the same order. getActions never returns null: a missing list yields an immutable
 * empty list, so callers cannot add to it. writeList with a null list writes a marker that
 * readArrayList turns back into null, so the missing case is kept across the parcel.
 */
public class ErrorDialogInfo implements Parcelable {

    private String message;
    private List<DialogActionInfo> actions; // optional

    public List<DialogActionInfo> getActions() {
        return actions == null ? Collections.emptyList() : actions;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeList(actions);
    }

    public ErrorDialogInfo(Parcel in) {
        message = in.readString();
        actions = in.readArrayList(DialogActionInfo.class.getClassLoader());
    }

    public static final Creator<ErrorDialogInfo> CREATOR = new Creator<ErrorDialogInfo>() {
        @Override
        public ErrorDialogInfo createFromParcel(Parcel in) {
            return new ErrorDialogInfo(in);
        }

        @Override
        public ErrorDialogInfo[] newArray(int size) {
            return new ErrorDialogInfo[size];
        }
    };
}
