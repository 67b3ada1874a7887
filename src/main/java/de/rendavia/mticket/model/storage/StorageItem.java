/*
 * One key/value entry of a Storage group, with an optional updated-at string. Gson maps it from
 * "key", "value" and "updated_at". The same object also goes through Java serialisation and
 * Parcelable, and these paths treat updatedAt differently. equals and hashCode include updatedAt,
 * so the same key and value with different timestamps are unequal. toString labels the output
 * "StorageValue".
 */
package de.rendavia.mticket.model.storage;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class StorageItem implements Serializable, Parcelable {

    /**
     * Keeps serialised forms compatible as long as the compatible fields stay the same.
     */
    private static final long serialVersionUID = -6257876947705678353L;

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("value")
    private String value;

    /**
     * Being transient, this field is skipped by Java serialisation and by Gson's default settings,
     * despite the annotations. It is still written to the Parcel and compared in equals.
     */
    @Expose
    @SerializedName("updated_at")
    private transient String updatedAt;

    public StorageItem() {
    }

    public StorageItem(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    /**
     * Used where the timestamp is known locally, since JSON deserialisation under default Gson
     * settings leaves it null.
     */
    public StorageItem(String key, String value, String updatedAt) {
        super();
        this.key = key;
        this.value = value;
        this.updatedAt = updatedAt;
    }

    public String getKey() {
        return key;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return "StorageValue{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StorageItem that = (StorageItem) o;
        // Including updatedAt means an item restored from JSON, with null timestamp, differs from
        // the same item carrying a timestamp.
        return Objects.equals(key, that.key) &&
                Objects.equals(value, that.value) &&
                Objects.equals(updatedAt, that.updatedAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, updatedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type tag with each string, so null fields survive the round trip as
        // null.
        dest.writeValue(this.key);
        dest.writeValue(this.value);
        dest.writeValue(this.updatedAt);
    }

    protected StorageItem(Parcel in) {
        // Reads must follow the write order key, value, updatedAt; each readValue result is cast
        // back to String.
        this.key = (String) in.readValue(String.class.getClassLoader());
        this.value = (String) in.readValue(String.class.getClassLoader());
        this.updatedAt = (String) in.readValue(String.class.getClassLoader());
    }

    public static final Creator<StorageItem> CREATOR = new Creator<StorageItem>() {
        @Override
        public StorageItem createFromParcel(Parcel source) {
            return new StorageItem(source);
        }

        @Override
        public StorageItem[] newArray(int size) {
            return new StorageItem[size];
        }
    };
}
