/*
 * Declares the storage operations that report through callbacks instead of return values: reads
 * hand their result to a GetStorageCallback, saves to a SaveStorageCallback, and deletes to a
 * DeleteStorageCallback. Every method takes a Context.
 */
package de.rendavia.mticket.peer.storage;

import android.content.Context;

import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;

import java.util.HashMap;
import java.util.List;

public interface StorageRepository {

    /**
     * Fields of an interface are implicitly public static final, so implementations share this log
     * tag.
     */
    String TAG = "StorageRepository";

    void getStorageList(GetStorageCallback<List<Storage>> callback, Context context);

    void getStorage(String storageName, GetStorageCallback<Storage> callback, Context context);

    void getStorageItem(String name, String key, GetStorageCallback<StorageItem> callback, Context context);

    void save(String name, StorageItem storageItem, final SaveStorageCallback<StorageItem> callback, Context context);

    /**
     * The result type matches the map StoragePeer.saveList returns, which sends each storage name
     * to its failed items.
     */
    void save(List<Storage> storageList, final SaveStorageCallback<HashMap<String, List<StorageItem>>> callback, Context context);

    /**
     * The result type matches the list StoragePeer.save(Storage) returns of the items that failed
     * to save.
     */
    void save(Storage storage, final SaveStorageCallback<List<StorageItem>> callback, Context context);

    void syncStorage(Context context);

    void pushStorage(Context context);

    void deleteAll(final DeleteStorageCallback callback, Context context);

    void delete(Storage storage, DeleteStorageCallback callback, Context context);

    void delete(String name, StorageItem storageItem, final DeleteStorageCallback callback, Context context);
}
