/*
 * Named group of key/value StorageItem entries, mapped from JSON keys "name" and "values" by Gson.
 * It also travels by Java serialisation and by Parcelable. equals and hashCode both use the name
 * and the item list, so two groups with the same name and equal items in the same order compare
 * equal. The Parcel constructor always builds a fresh ArrayList and fills it with readList, so a
 * null item list comes back as an empty list.
 */
package de.rendavia.mticket.model.storage;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Storage implements Serializable, Parcelable {

    /**
     * Fixed so that serialised forms stay readable across class changes that keep compatibility.
     */
    private static final long serialVersionUID = -3231868767374487811L;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("values")
    private List<StorageItem> storageItems = null;

    public Storage() {
    }

    public Storage(String name, List<StorageItem> storageItems) {
        super();
        this.name = name;
        this.storageItems = storageItems;
    }

    public String getName() {
        return name;
    }

    public List<StorageItem> getStorageItems() {
        return storageItems;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStorageItems(List<StorageItem> storageItems) {
        this.storageItems = storageItems;
    }

    @NonNull
    @Override
    public String toString() {
        return "Storage{" +
                "name='" + name + '\'' +
                ", storageItems=" + storageItems +
                '}';
    }

    /**
     * Requires the exact same class, so subclasses never compare equal. The lists compare element
     * by element through StorageItem.equals, so order counts.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Storage storage = (Storage) o;
        return Objects.equals(name, storage.name) &&
                Objects.equals(storageItems, storage.storageItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, storageItems);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        // writeList writes each item with a type tag and its Parcelable form, which is why the
        // reader needs StorageItem's class loader.
        dest.writeList(this.storageItems);
    }

    protected Storage(Parcel in) {
        this.name = in.readString();
        // readList adds to an existing list, so the list is created first. With a null list
        // written, nothing is added and the field ends up empty rather than null.
        this.storageItems = new ArrayList<>();
        in.readList(this.storageItems, StorageItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<Storage> CREATOR = new Parcelable.Creator<Storage>() {
        @Override
        public Storage createFromParcel(Parcel source) {
            return new Storage(source);
        }

        @Override
        public Storage[] newArray(int size) {
            return new Storage[size];
        }
    };
}
