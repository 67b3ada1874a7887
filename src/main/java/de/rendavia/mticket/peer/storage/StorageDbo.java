/*
 * Holds one storage entry as a database row: the storage name, item key, value and an updated-at
 * time in milliseconds, plus a primary key made from name and key. Its constructors build it from
 * raw row values, from a date string, or from a StorageItem, and getStorageItem turns it back into
 * a StorageItem with the time formatted as a string.
 */
package de.rendavia.mticket.peer.storage;

import androidx.annotation.Nullable;

import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.storage.StorageItem;

class StorageDbo {


    /**
     * Every constructor assigns this, either through createPrimaryKey or from the argument given.
     */
    String primaryKey = "";

    String storageName;
    String key;
    String value;
    long updatedAt;

    public StorageDbo(String name, String key, String value, long updatedAt) {
        this.primaryKey = createPrimaryKey(name, key);
        this.storageName = name;
        this.key = key;
        this.value = value;
        this.updatedAt = updatedAt;
    }

    /**
     * The primary key is used as given and is not checked against storageName and key. A null
     * updatedAt is replaced with ServiceUtils.getRealTime(); a string that does not parse gives 0.
     */
    public StorageDbo(String primaryKey, String storageName, String key, String value, final @Nullable String updatedAt) {
        this.primaryKey = primaryKey;
        this.storageName = storageName;
        this.key = key;
        this.value = value;

        if (updatedAt == null) {
            this.updatedAt = ServiceUtils.getRealTime();
        } else {
            this.updatedAt = StorageDboConverter.parseDateStringToLong(updatedAt);
        }
    }

    /**
     * The primary key is built from the storage name and the item's key; a null updated-at string
     * is stamped with ServiceUtils.getRealTime().
     */
    public StorageDbo(String storageName, StorageItem storageItem) {
        this.primaryKey = createPrimaryKey(storageName, storageItem.getKey());
        this.storageName = storageName;
        this.key = storageItem.getKey();
        this.value = storageItem.getValue();

        if (storageItem.getUpdatedAt() == null) {
            this.updatedAt = ServiceUtils.getRealTime();
        } else {
            this.updatedAt = StorageDboConverter.parseDateStringToLong(storageItem.getUpdatedAt());
        }
    }

    /**
     * Joins the two parts with an underscore, for example "settings" and "theme" give
     * "settings_theme".
     */
    public static String createPrimaryKey(String name, String itemKey) {
        return name + "_" + itemKey;
    }

    public String getKey() {
        return key;
    }

    public StorageItem getStorageItem() {
        return new StorageItem(key, value, StorageDboConverter.parseLongToDateString(updatedAt));
    }

    public String getStorageName() {
        return storageName;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getValue() {
        return value;
    }
}
