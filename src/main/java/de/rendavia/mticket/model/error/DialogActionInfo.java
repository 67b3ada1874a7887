/*
 * Describes one action of an error dialog: a label, a type string (with constants for the action
 * and cancel kinds), and an optional map of extra values. The parcel holds label, then type, then
 * a size marker followed by the map. The marker is -1 when there is no map, so a null map survives
 * the round trip.
 */
package de.rendavia.mticket.model.error;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.JsonValueMap;

import java.util.HashMap;

/**
 * Model object for an action offered by an error dialog.
 */
public class DialogActionInfo implements Parcelable {

    public static final String TYPE_ACTION = "action";
    public static final String TYPE_CANCEL = "cancel";
    public static final String ID_RESUBMIT_REG_MAIL = "resubmit-registration-mail";
    private String label;
    private String type;
    private JsonValueMap content; // optional

    public DialogActionInfo() {
    }

    /**
     * Returns null when no content was supplied, so callers must check before reading entries.
     */
    public HashMap<String, Object> getContent() {
        return content;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(label);
        out.writeString(type);

        // The -1 marker keeps a missing map apart from an empty one: an empty map writes 0 and is
        // restored as an empty JsonValueMap rather than null.
        if (content == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(content.size());
            out.writeMap(content);
        }
    }

    public DialogActionInfo(Parcel in) {
        label = in.readString();
        type = in.readString();

        // The size only serves as a null flag here; readMap restores the entries by itself.
        int contentSize = in.readInt();
        if (contentSize < 0) {
            content = null;
        } else {
            content = new JsonValueMap();
            // This class's loader is given to readMap so it can resolve any Parcelable values
            // stored in the map.
            in.readMap(content, DialogActionInfo.class.getClassLoader());
        }
    }

    public static final Creator<DialogActionInfo> CREATOR = new Creator<DialogActionInfo>() {
        @Override
        public DialogActionInfo createFromParcel(Parcel in) {
            return new DialogActionInfo(in);
        }

        @Override
        public DialogActionInfo[] newArray(int size) {
            return new DialogActionInfo[size];
        }
    };
}
