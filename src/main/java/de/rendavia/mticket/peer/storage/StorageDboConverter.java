/*
 * Converts between StorageDbo rows and the Storage and StorageItem models, in both directions.
 * Rows with the same storage name are grouped into one Storage, and a Storage is split into one
 * row per item. Times are stored as milliseconds but exposed as strings in the pattern yyyy-MM-dd
 * HH:mm:ss, built with the default time zone. Going from string to long and back drops
 * milliseconds, so a time of 1500 ms comes back as 1000 ms.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class StorageDboConverter {

    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private StorageDboConverter() {
    }

    /**
     * Groups rows by storage name while keeping each group's items in input order. The storages
     * come out in HashMap iteration order, not in input order; an empty input gives an empty list.
     */
    public static List<Storage> convertStorageDboListToStorageList(List<StorageDbo> storageDboList) {
        final List<Storage> storageList = new ArrayList<>();
        final HashMap<String, List<StorageItem>> groups = new HashMap<>();

        for (StorageDbo dbo : storageDboList) {
            if (groups.containsKey(dbo.storageName) && groups.get(dbo.storageName) != null) {
                groups.get(dbo.storageName).add(dbo.getStorageItem());
            } else {
                List<StorageItem> storageItems = new ArrayList<>();
                storageItems.add(dbo.getStorageItem());
                groups.put(dbo.storageName, storageItems);
            }
        }

        for (HashMap.Entry<String, List<StorageItem>> storageMap : groups.entrySet()) {
            storageList.add(new Storage(storageMap.getKey(), storageMap.getValue()));
        }

        return storageList;
    }

    /**
     * Wraps a single row in a Storage with a one-item list; StoragePeer.getStorage merges these
     * one row at a time.
     */
    public static Storage convertStorageDboToStorage(StorageDbo dbo) {
        List<StorageItem> storageItemList = new ArrayList<>();
        storageItemList.add(new StorageItem(dbo.getKey(), dbo.getValue(), parseLongToDateString(dbo.getUpdatedAt())));
        return new Storage(dbo.getStorageName(), storageItemList);
    }

    public static List<StorageDbo> convertStorageListToStorageDboList(List<Storage> storageList) {
        final List<StorageDbo> storageDboList = new ArrayList<>();

        for (Storage storage : storageList) {
            storageDboList.addAll(convertStorageToStorageDbo(storage));
        }

        return storageDboList;
    }

    /**
     * Passes each item's updated-at string to StorageDbo, so a null string is stamped with the
     * current real time and an unparseable one becomes 0.
     */
    public static List<StorageDbo> convertStorageToStorageDbo(Storage storage) {
        final List<StorageDbo> storageDboList = new ArrayList<>();

        for (StorageItem storageItem : storage.getStorageItems()) {
            StorageDbo dbo = new StorageDbo(StorageDbo.createPrimaryKey(storage.getName(), storageItem.getKey()), storage.getName(),
                    storageItem.getKey(), storageItem.getValue(), storageItem.getUpdatedAt());
            storageDboList.add(dbo);
        }

        return storageDboList;
    }

    public static StorageItem getStorageItemFromDbo(StorageDbo dbo) {
        return new StorageItem(dbo.getKey(), dbo.getValue(), parseLongToDateString(dbo.getUpdatedAt()));
    }

    /**
     * A new formatter is built on each call rather than shared. A string that does not match the
     * pattern is logged and gives 0, the epoch.
     */
    public static long parseDateStringToLong(String date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.GERMAN);
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Seconds are the finest unit in the output, so milliseconds are lost.
     */
    public static String parseLongToDateString(long date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.GERMAN);
        return format.format(new Date(date));
    }
}
