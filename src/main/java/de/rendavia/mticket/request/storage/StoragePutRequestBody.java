package de.rendavia.mticket.request.storage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * StoragePutRequestBody contains all Data required to do the storage put request
 */
public class StoragePutRequestBody {

    @Expose
    @SerializedName("storages")
    private List<Storage> storages;


    public StoragePutRequestBody(List<Storage> storages) {
        // A null list becomes an empty list, so getStorage and setStorage never hit a null field.
        this.storages = new ArrayList<>();
        if (storages != null) {
            // A non-null list is kept by reference, not copied; later setStorage calls also change
            // the caller's list.
            this.storages = storages;
        }
    }

    public StoragePutRequestBody(Storage storage) {
        this.storages = new ArrayList<>();
        // A null storage is added as an element and will make getStorage throw.
        this.storages.add(storage);
    }

    /**
     * returns the already filled storage with the specified name
     *
     * @param name name of the corresponding storage
     */
    public Storage getStorage(String name) {
        // Linear search returning the first match; with duplicate names later entries are never
        // found.
        for (Storage storage : storages) {
            // Throws NullPointerException if any stored entry or its name is null.
            if (storage.getName().equals(name)) return storage;
        }
        return null;
    }

    /**
     * Adds the storage to the requestBody list
     *
     * @param storage new storage that needs to be added to the list
     */
    public void setStorage(Storage storage) {
        // Appends without checking for an existing name, so duplicates are possible.
        this.storages.add(storage);
    }
    @Override
    public String toString() {
        return "StoragePutRequestBody{" +
                "item=" + storages +
                '}';
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StoragePutRequestBody that = (StoragePutRequestBody) o;
        // Equality depends on list order as well as content.
        return Objects.equals(storages, that.storages);
    }
    @Override
    public int hashCode() {
        return Objects.hash(storages);
    }
}
