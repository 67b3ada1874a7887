/*
 * Stores key-value storage entries in the SQLite table "storage", one row per item, keyed by
 * storage name and item key joined into a single primary key column. Reads turn cursor rows into
 * StorageDbo objects and group them into Storage or StorageItem models through
 * StorageDboConverter, and writes convert the other way. An insert that hits a constraint turns
 * into an update that overwrites a row only when the new time is not older than the stored one, so
 * along that path newer data is kept. Batch saves run in one transaction and report failed items
 * by matching result indices to the input list.
 */
package de.rendavia.mticket.peer.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.database.SQLitePeer;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class StoragePeer extends SQLitePeer<StorageDbo> {
    public static final String TABLE_NAME = "storage";
    /**
     * The value of this column comes from StorageDbo.createPrimaryKey, for example
     * "settings_theme".
     */
    public static final String PRIMARY_KEY = "storage_name_and_key";

    /**
     * Each constant holds its column name in key; ID uses the same name as PRIMARY_KEY.
     */
    public enum Columns {
        ID(PRIMARY_KEY),
        STORAGE_NAME("name"),
        STORAGE_KEY("key"),
        STORAGE_VALUE("value"),
        STORAGE_UPDATED_AT("updated_at");

        public String key;

        Columns(String key) {
            this.key = key;
        }
    }

    private static final String TAG = "StoragePeer";

    public StoragePeer(DatabaseProvider provider) {
        super(provider);
    }

    @NonNull
    @Override
    protected String getPrimaryKeyName() {
        return PRIMARY_KEY;
    }

    @NonNull
    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @NonNull
    @Override
    protected StorageDbo getObjectFromCursor(Cursor cursor) {
        // The primary key column is not read; the four-argument constructor rebuilds it from name
        // and key. Columns are found by name, so the cursor must include all four of them.
        String storageName = cursor.getString(cursor.getColumnIndex(Columns.STORAGE_NAME.key));
        String storageKey = cursor.getString(cursor.getColumnIndex(Columns.STORAGE_KEY.key));
        String storageValue = cursor.getString(cursor.getColumnIndex(Columns.STORAGE_VALUE.key));
        long updatedAt = cursor.getLong(cursor.getColumnIndex(Columns.STORAGE_UPDATED_AT.key));

        return new StorageDbo(storageName, storageKey, storageValue, updatedAt);
    }

    @NonNull
    @Override
    protected ContentValues putIntoContentValues(ContentValues contentValues, StorageDbo obj) {
        // All five columns are written, the primary key included; update removes it again before
        // writing.
        contentValues.put(PRIMARY_KEY, obj.primaryKey);
        contentValues.put(Columns.STORAGE_NAME.key, obj.storageName);
        contentValues.put(Columns.STORAGE_KEY.key, obj.key);
        contentValues.put(Columns.STORAGE_VALUE.key, obj.value);
        contentValues.put(Columns.STORAGE_UPDATED_AT.key, obj.updatedAt);

        return contentValues;
    }

    @Override
    protected int update(ContentValues contentValues, String id) {
        contentValues.remove(getPrimaryKeyName());

        //Don't update entry if the value is already updated
        return mDatabase.updateWithOnConflict(getTableName(), contentValues,
                getPrimaryKeyName() + " = ? AND " + Columns.STORAGE_UPDATED_AT.key + " <= ?",
                new String[]{id, String.valueOf(contentValues.get(Columns.STORAGE_UPDATED_AT.key))},
                SQLiteDatabase.CONFLICT_ABORT);
    }

    @Override
    protected long insert(ContentValues contentValues) {
        long id;
        try {
            id = mDatabase.insertWithOnConflict(getTableName(), null, contentValues, SQLiteDatabase.CONFLICT_ABORT);
        } catch (SQLiteConstraintException e) {
            id = (!contentValues.getAsString(getPrimaryKeyName()).equals("")
                    ? update(contentValues, contentValues.getAsString(getPrimaryKeyName()))
                    : -1);
        }

        return id;
    }

    public Storage getStorage(String storageName) {
        // Never returns null: when no rows match, the Storage has an empty item list. "IN (?)"
        // with one parameter matches only the exact name given.
        Storage storage = new Storage(storageName, new ArrayList<StorageItem>());

        String where = Columns.STORAGE_NAME.key + " IN  (?)";

        try (Cursor cursor = mDatabase.query(TABLE_NAME, null, where, new String[]{storageName}, null, null, null)) {
            if (cursor.moveToFirst()) {
                do {
                    Storage tempStorage = StorageDboConverter.convertStorageDboToStorage(getObjectFromCursor(cursor));
                    storage.getStorageItems().addAll(tempStorage.getStorageItems());
                } while (cursor.moveToNext());
            }
        }

        return storage;
    }

    public StorageItem getStorageItem(String storageName, String storageKey) {
        // Returns null when no row matches; when several match, the first row the cursor returns
        // is used.
        String where = Columns.STORAGE_NAME.key + " IN  (?) AND " + Columns.STORAGE_KEY.key + " IN (?)";

        try (Cursor cursor = mDatabase.query(TABLE_NAME, null, where, new String[]{storageName, storageKey}, null, null, null)) {
            if (cursor.moveToFirst()) {
                List<StorageDbo> storageDboList = new ArrayList<>();
                do {
                    storageDboList.add(getObjectFromCursor(cursor));
                } while (cursor.moveToNext());

                return storageDboList.get(0).getStorageItem();
            }
        }

        return null;
    }

    public List<Storage> getStorageList() {
        // Grouping goes through StorageDboConverter, so the list comes out in HashMap order, one
        // Storage per distinct name.
        List<StorageDbo> storageDboList = queryAll();

        return StorageDboConverter.convertStorageDboListToStorageList(storageDboList);
    }

    public long save(String storageName, StorageItem storageItem) {
        // A null updated-at on the item is stamped with ServiceUtils.getRealTime() by the
        // StorageDbo constructor.
        final StorageDbo dbo = new StorageDbo(storageName, storageItem);

        return save(dbo);
    }

    public List<StorageItem> save(Storage storage) {
        // Results line up with storageDboList by index. For three items with results 5, -1 and 7,
        // only the second item is returned; an empty list means no item reported -1.
        final List<StorageDbo> storageDboList = StorageDboConverter.convertStorageToStorageDbo(storage);
        final List<StorageItem> failedStorageItems = new ArrayList<>();

        final List<Long> resultList = saveWithReturn(storageDboList);

        for (int i = 0; i < resultList.size(); i++) {
            if (resultList.get(i) == -1) {
                failedStorageItems.add(StorageDboConverter.getStorageItemFromDbo(storageDboList.get(i)));
            }
        }

        return failedStorageItems;
    }

    public HashMap<String, List<StorageItem>> saveList(List<Storage> storageList) {
        // Failures are grouped by storage name, so a storage with no failed items has no key in
        // the map.
        final List<StorageDbo> storageDboList = StorageDboConverter.convertStorageListToStorageDboList(storageList);
        final HashMap<String, List<StorageItem>> failedStorageItems = new HashMap<>();

        // If the transaction fails partway, every item is rolled back and reported as failed.
        final List<Long> resultList = saveWithReturn(storageDboList);

        for (int i = 0; i < resultList.size(); i++) {
            if (resultList.get(i) == -1) {
                if (failedStorageItems.containsKey(storageDboList.get(i).storageName)) {
                    failedStorageItems.get(storageDboList.get(i).storageName)
                            .add(StorageDboConverter.getStorageItemFromDbo(storageDboList.get(i)));
                } else {
                    List<StorageItem> storageItems = new ArrayList<>();
                    storageItems.add(StorageDboConverter.getStorageItemFromDbo(storageDboList.get(i)));
                    failedStorageItems.put(storageDboList.get(i).storageName, storageItems);
                }
            }
        }

        return failedStorageItems;
    }

    public List<Long> saveWithReturn(List<StorageDbo> objList) {
        // A null or empty list returns an empty list without opening a transaction.
        // setTransactionSuccessful must be called before endTransaction in finally for the saves
        // to be committed.
        List<Long> resultList = new ArrayList<>();

        // All saves share one transaction; any exception rolls back every item, is logged, and
        // every item then reports -1.
        if (objList != null && objList.size() > 0) {
            mDatabase.beginTransaction();
            try {
                for (StorageDbo storageDbo : objList) {
                    resultList.add(save(storageDbo));
                }
                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                LogCat.e(TAG, e.getClass().getSimpleName() + " in " + "save(List<T>): " + e.getMessage());
                resultList.clear();
                resultList.addAll(Collections.nCopies(objList.size(), -1L));
            } finally {
                mDatabase.endTransaction();
            }
        }
        return resultList;
    }

    public int update(String storageName, StorageItem storageItem) {
        // Builds the row the same way as save(String, StorageItem), so the primary key and time
        // rules are the same.
        final StorageDbo dbo = new StorageDbo(storageName, storageItem);

        return update(dbo);
    }

    public int delete(Storage storage) {
        // Each item of the storage becomes one row to delete, with its key built from the storage
        // name and item key.
        List<StorageDbo> storageDbos = StorageDboConverter.convertStorageToStorageDbo(storage);

        return delete(storageDbos);
    }

    public int delete(String storageName, StorageItem storageItem) {
        final StorageDbo dbo = new StorageDbo(storageName, storageItem);

        return delete(dbo);
    }
}
