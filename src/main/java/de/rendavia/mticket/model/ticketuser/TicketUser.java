/*
 * Models a ticket user as a map of string attributes such as first name, last name and birthday,
 * plus an optional id, optional icon bytes and a cached decoded bitmap. A user is read from a
 * database cursor by fromCursor, written to ContentValues by putInto, and passed between
 * components as a Parcelable. equals and hashCode rest on the id and the data map only; the icon
 * bytes and the bitmap do not count.
 */
package de.rendavia.mticket.model.ticketuser;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.common.GsonUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

public class TicketUser implements Parcelable {

    public static final Parcelable.Creator<TicketUser> CREATOR = new Parcelable.Creator<TicketUser>() {

        @Override
        public TicketUser createFromParcel(Parcel in) {
            return new TicketUser(in);
        }

        @Override
        public TicketUser[] newArray(int size) {
            return new TicketUser[size];
        }

    };
    /**
     * Gson needs this type token to deserialize the stored JSON into a HashMap of strings rather
     * than its default map type.
     */
    public static final Type TYPE_OF_DATA = new TypeToken<HashMap<String, String>>() {
    }.getType();
    private static final String TAG = "TicketUser";
    private final HashMap<String, String> mData;
    /**
     * A negative value means the user has no id; the two-argument constructor sets -1.
     */
    private long mId;
    private byte[] mIcon;
    /**
     * This is never written to the parcel, so an instance rebuilt from a parcel holds null here
     * until setDecodedIcon is called.
     */
    private Bitmap mtDecodedIcon;

    /**
     * Create a new TicketUser without an ID.
     *
     * @param data the data of this user. Expected keys:
     *             <ul>
     *             <li>first_name
     *             <li>last_name
     *             <li>birthday
     *             </ul>
     * @param icon the icon
     */
    public TicketUser(HashMap<String, String> data, byte[] icon) {
        this(-1, data, icon);
    }

    /**
     * Creates a TicketUser with the given id and data
     *
     * @param id   the TicketUser's id. If negative, this TicketUser has no id.
     * @param data the data
     * @param icon the icon
     */
    public TicketUser(long id, HashMap<String, String> data, byte[] icon) {
        mId = id;
        mData = data;
        mIcon = icon;
    }

    public TicketUser(Parcel source) {
        this.mId = source.readLong();
        this.mData = new HashMap<>();
        // Reads in the same order that writeToParcel writes: the id, then the map, then the icon
        // bytes.
        source.readMap(mData, String.class.getClassLoader());
        this.mIcon = source.createByteArray();
    }

    public static TicketUser fromCursor(Cursor c) {
        long id = c.getLong(c.getColumnIndex("_ID"));
        String dataJson = c.getString(c.getColumnIndex("data"));
        HashMap<String, String> data = GsonUtils.getGson().fromJson(dataJson, TYPE_OF_DATA);
        // The icon column is optional: a missing column (index -1) and a SQL NULL both give a null
        // icon. _ID and data are read without such a check.
        int iconIndex = c.getColumnIndex("icon");
        byte[] icon = iconIndex >= 0 && !c.isNull(iconIndex) ? c.getBlob(iconIndex) : null;
        return new TicketUser(id, data, icon);
    }

    /**
     * Crops the given bitmap to a centered square image
     *
     * @param source source bitmap
     */
    public static Bitmap makeSquareBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int x, y;
        // Crops the longer side around its centre. For a 60x100 bitmap, y is 20 and height becomes
        // 60, giving a 60x60 square from rows 20 to 79. Integer division drops half a pixel, so a
        // 60x101 source also starts at row 20.
        if (width < height) {
            x = 0;
            y = (height - width) / 2;
            height = width;
        } else {
            y = 0;
            x = (width - height) / 2;
            width = height;
        }
        return Bitmap.createBitmap(source, x, y, width, height);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }

        TicketUser other = (TicketUser) obj;
        if (this.mId != other.mId) {
            return false;
        } else if (mData == null ? other.mData != null : !mData.equals(other.mData)) {
            return false;
        }

        return true;
    }

    public String getBirthday() {
        return mData.get("birthday");
    }

    public HashMap<String, String> getData() {
        return mData;
    }

    public Bitmap getDecodedIcon() {
        return mtDecodedIcon;
    }

    public String getFirstName() {
        return mData.get("first_name");
    }

    /**
     * Skips a missing part instead of printing null. A first name alone gives that name, both
     * names are joined by one space, and both missing gives null.
     */
    public CharSequence getFullName() {
        String firstName = getFirstName();
        String lastName = getLastName();
        if (firstName == null) {
            return lastName;
        } else if (lastName == null) {
            return firstName;
        } else {
            return firstName + " " + lastName;
        }
    }

    public byte[] getIcon() {
        return mIcon;
    }

    public long getId() {
        return mId;
    }

    public String getLastName() {
        return mData.get("last_name");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves, using the same fields
        // that equals compares.
        result = prime * result + (int) (mId ^ (mId >>> 32));
        result = prime * result + (mData == null ? 0 : mData.hashCode());
        return result;
    }

    public void putInto(ContentValues values) {
        // The id is put only when it is non-negative, so a user without an id leaves _ID out of
        // the values.
        if (mId >= 0) {
            values.put("_ID", mId);
        }
        values.put("first_name", getFirstName());
        values.put("last_name", getLastName());
        values.put("birthday", getBirthday());
        values.put("icon", mIcon);
        // The name and birthday are copied to their own columns, and the whole map is also stored
        // as JSON in data, which fromCursor reads back.
        values.put("data", GsonUtils.getGson().toJson(mData));
    }

    public void setDecodedIcon(Bitmap decodedIcon) {
        mtDecodedIcon = decodedIcon;
    }

    public void setIcon(byte[] icon) {
        mIcon = icon;
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(TAG).append("{");
        sb.append("id=").append(mId);
        sb.append(" data=").append(mData);
        if (mIcon != null) {
            sb.append(" (has icon of length ").append(mIcon.length).append(")");
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mId);
        dest.writeMap(this.mData);
        dest.writeByteArray(this.mIcon);
    }

}
