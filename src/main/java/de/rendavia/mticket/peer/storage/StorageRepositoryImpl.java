/*
 * Keeps named storages of key/value items in a local database and, when the session's auth type is
 * registered, mirrors writes and deletes to a server. Each public write or delete checks
 * MobileShopSession.isCurrentAuthTypeRegistered. The unregistered path only runs a local
 * AsyncTask. The registered path runs the same local task first and, from its success callback,
 * sends a PUT or DELETE through RequestHandler, reporting the final outcome to the caller's
 * callback. Reads always come from the local database through StoragePeer on a background task.
 * syncStorage pulls the server's storages into the database and then pushes the whole local list
 * back.
 */
package de.rendavia.mticket.peer.storage;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.RequestResultErrorCallback;
import de.rendavia.mticket.request.storage.StorageDeleteRequest;
import de.rendavia.mticket.request.storage.StorageGetRequest;
import de.rendavia.mticket.request.storage.StorageItemPutRequestBody;
import de.rendavia.mticket.request.storage.StoragePutRequest;
import de.rendavia.mticket.request.storage.StoragePutRequestBody;
import de.rendavia.mticket.session.MobileShopSession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Has no instance fields; every call builds fresh tasks, callbacks and requests, so results reach
 * callers only through the callback objects passed in.
 */
public class StorageRepositoryImpl implements StorageRepository {

    /**
     * Tag for every LogCat error line written by this class and its nested tasks.
     */
    private static final String TAG = "StorageRepository";

    /**
     * Registered: the item is removed locally first, and the caller hears onDeleted, with the
     * local count, only after the server DELETE succeeds. Unregistered: the local delete alone
     * decides the result.
     */
    @Override
    public void delete(String storageName, StorageItem storageItem, DeleteStorageCallback callback, Context context) {
        if (MobileShopSession.isCurrentAuthTypeRegistered(context)) {
            deleteRegistered(storageName, storageItem, callback, context);
        } else {
            deleteUnRegistered(storageName, storageItem, callback, context);
        }
    }

    /**
     * Does not check the auth type: only the local database is cleared and no server request is
     * sent, even for a registered session.
     */
    @Override
    public void deleteAll(DeleteStorageCallback callback, Context context) {
        deleteAllUnRegistered(callback, context);
    }

    /**
     * Reads only the local database; the result is delivered to callback.onLoaded on the UI thread
     * once the background query finishes.
     */
    @Override
    public void getStorage(String storageName, GetStorageCallback<Storage> callback, Context context) {
        new GetStorageAsyncTask(storageName, callback, context).execute();
    }

    @Override
    public void getStorageItem(String storageName, String key, GetStorageCallback<StorageItem> callback, Context context) {
        new GetStorageItemAsyncTask(storageName, key, callback, context).execute();
    }

    @Override
    public void getStorageList(GetStorageCallback<List<Storage>> callback, Context context) {
        new GetStorageListAsyncTask(callback, context).execute();
    }

    /**
     * Two asynchronous steps: the local list is loaded on a background task, and only in its
     * callback are the storages pushed.
     */
    @Override
    public void pushStorage(Context context) {
        getStorageList(storages -> pushStorages(storages, context), context);
    }

    /**
     * Sends one whole-storage PUT per storage and does not wait for any of them, so requests may
     * run concurrently. An empty list sends nothing. Failures are only logged through
     * logPushError, and nothing is reported back.
     */
    final void pushStorages(List<Storage> storageList, Context context) {
        for (Storage storage : storageList) {
            StoragePutRequestBody putRequestBody = new StoragePutRequestBody(storage);
            StoragePutRequest putRequest = new StoragePutRequest(context, putRequestBody);
            new RequestHandler<StorageResponse>(StorageRepositoryImpl::logPushError) {
                // Deliberately empty: a successful push needs no follow-up.
                @Override
                protected void handleResponse(StorageResponse response) {
                    // We only care about the HTTP Status Code which is
                    // handled by the error callback above.
                }
            }.execute(putRequest);
        }
    }

    /**
     * The item gets an updatedAt before branching, so both paths store a timestamp. A value the
     * caller already set is kept. A local rejection is reported with a message pointing to a newer
     * stored updatedAt.
     */
    @Override
    public void save(String storageName, StorageItem storageItem, SaveStorageCallback<StorageItem> callback, Context context) {
        addUpdatedAt(storageItem);
        if (MobileShopSession.isCurrentAuthTypeRegistered(context)) {
            saveRegistered(storageName, storageItem, callback, context);
        } else {
            saveUnRegistered(storageName, storageItem, callback, context);
        }
    }

    /**
     * Does nothing for an unregistered session. Registered: GET the server storages, save them
     * locally, and only if every item was written reload the full local list and push each storage
     * back, so storages that exist only locally also reach the server. A failed GET is only
     * logged.
     */
    @Override
    public void syncStorage(Context context) {
        if (MobileShopSession.isCurrentAuthTypeRegistered(context)) {
            StorageGetRequest storageGetRequest = new StorageGetRequest(context);
            new RequestHandler<StorageResponse>(StorageRepositoryImpl::logSyncError) {
                @Override
                protected void handleResponse(StorageResponse storageResponse) {
                    // The server's list goes through the same save task as a local list save, so
                    // its items are subject to the same rejection rules.
                    new SaveStorageListAsyncTask(storageResponse.getStorage(),
                            new SaveStorageCallback<HashMap<String, List<StorageItem>>>() {
                                @Override
                                public void onSaved() {
                                    // The reload happens after the save, so the pushed list
                                    // already contains the merged server data.
                                    getStorageList(storages -> pushStorages(storages, context), context);
                                }

                                @Override
                                public void onRejected(HashMap<String, List<StorageItem>> rejectedStorage, HttpResponseStatus errorResponse, String errorMessage) {
                                    // Some server items were not written locally; no push happens
                                    // in this case, so local changes wait for the next sync or
                                    // push.
                                    LogCat.e(TAG, "Storage is most likely up to date.");
                                }
                            }, context).execute();
                }
            }.execute(storageGetRequest);
        }
    }

    /**
     * Whole-storage delete; it follows the same local-then-server order as the single-item delete.
     */
    @Override
    public void delete(Storage storage, DeleteStorageCallback callback, Context context) {
        if (MobileShopSession.isCurrentAuthTypeRegistered(context)) {
            deleteRegistered(storage, callback, context);
        } else {
            deleteUnRegistered(storage, callback, context);
        }
    }

    /**
     * Every item of the storage is stamped before the branch, not only the first, so a mixed
     * storage keeps any existing timestamps and fills the rest.
     */
    @Override
    public void save(Storage storage, SaveStorageCallback<List<StorageItem>> callback, Context context) {
        for (StorageItem storageItem : storage.getStorageItems()) {
            addUpdatedAt(storageItem);
        }
        if (MobileShopSession.isCurrentAuthTypeRegistered(context)) {
            saveRegistered(storage, callback, context);
        } else {
            saveUnRegistered(storage, callback, context);
        }
    }

    /**
     * Stamps items across all storages before one branch decides local-only or local-plus-server
     * for the entire list.
     */
    @Override
    public void save(List<Storage> storageList, SaveStorageCallback<HashMap<String, List<StorageItem>>> callback, Context context) {
        for (Storage storage : storageList) {
            for (StorageItem storageItem : storage.getStorageItems()) {
                addUpdatedAt(storageItem);
            }
        }

        if (MobileShopSession.isCurrentAuthTypeRegistered(context)) {
            saveRegistered(storageList, callback, context);
        } else {
            saveUnRegistered(storageList, callback, context);
        }
    }

    /**
     * Saves the item locally first. Only if that succeeds is it PUT to the server under
     * storageName and its key. A local rejection is forwarded with no request sent.
     */
    private void saveRegistered(String storageName, StorageItem storageItem, SaveStorageCallback<StorageItem> callback, Context context) {
        SaveStorageCallback<StorageItem> saveStorageItemCallback = new SaveStorageCallback<StorageItem>() {
            @Override
            public void onSaved() {
                StorageItemPutRequestBody storageItemPutRequestBody = new StorageItemPutRequestBody(storageItem.getKey(), storageItem.getValue());
                StoragePutRequest storagePutRequest = new StoragePutRequest(context, storageItemPutRequestBody,
                        storageName, storageItem.getKey());
                new RequestHandler<StorageResponse>(new RequestResultErrorCallback() {
                    @Override
                    public void onError(HttpResponseStatus errorResponse) {
                        // Logged for every error code, including the 404 that is then recovered
                        // from.
                        LogCat.e(TAG, "Storage PUT Request in save storage item: " + errorResponse.getStatusCode());

                        if (errorResponse.getStatusCode() == HttpResponseStatus.NOT_FOUND) {
                            // Storage does not exist on the server yet: push the whole storage instead
                            List<StorageItem> storageItems = new ArrayList<>();
                            storageItems.add(storageItem);
                            Storage storage = new Storage(storageName, storageItems);
                            // The one-item storage goes through the whole-storage path, which
                            // saves it locally again and PUTs the full storage. Its success or
                            // failure is mapped back to the caller's item callback.
                            saveRegistered(storage, new SaveStorageCallback<List<StorageItem>>() {
                                @Override
                                public void onSaved() {
                                    callback.onSaved();
                                }

                                @Override
                                public void onRejected(List<StorageItem> rejectedStorageItemsForStorage, HttpResponseStatus errorResponse, String errorMessage) {
                                    // The list of rejected items from the storage path is dropped;
                                    // the original item is reported instead, with the storage
                                    // path's status and message.
                                    callback.onRejected(storageItem, errorResponse, errorMessage);
                                }
                            }, context);
                        } else {
                            // Any other error code rejects the item with a null message. The
                            // whole-storage path instead passes the response's exception message.
                            callback.onRejected(storageItem, errorResponse, null);
                        }
                    }
                }) {
                    @Override
                    protected void handleResponse(StorageResponse storageResponse) {
                        callback.onSaved();
                    }
                }.execute(storagePutRequest);
            }

            @Override
            public void onRejected(StorageItem rejectedStorageItem, HttpResponseStatus errorResponse, String errorMessage) {
                callback.onRejected(rejectedStorageItem, errorResponse, errorMessage);
            }
        };
        new SaveItemAsyncTask(storageName, storageItem, saveStorageItemCallback, context).execute();
    }

    /**
     * Local save first; only when no item was rejected is the whole storage PUT. A local rejection
     * forwards just the rejected items, with no request sent.
     */
    private void saveRegistered(Storage storage, SaveStorageCallback<List<StorageItem>> callback, Context context) {
        SaveStorageCallback<List<StorageItem>> saveStorageCallback = new SaveStorageCallback<List<StorageItem>>() {
            @Override
            public void onSaved() {
                StoragePutRequestBody putRequestBody = new StoragePutRequestBody(storage);
                StoragePutRequest putRequest = new StoragePutRequest(context, putRequestBody);
                new RequestHandler<StorageResponse>(new RequestResultErrorCallback() {
                    @Override
                    public void onError(HttpResponseStatus errorResponse) {
                        LogCat.e(TAG, "Storage PUT Request in save storage: " + errorResponse.getStatusCode());
                        // On a server error every item of the storage is reported as rejected, not
                        // just some, because the PUT covers them all. The local copies stay
                        // written.
                        callback.onRejected(storage.getStorageItems(), errorResponse, errorResponse.getExceptionMessage());
                    }
                }) {
                    @Override
                    protected void handleResponse(StorageResponse storageResponse) {
                        callback.onSaved();
                    }
                }.execute(putRequest);
            }

            @Override
            public void onRejected(List<StorageItem> rejectedStorageItems, HttpResponseStatus errorResponse, String errorMessage) {
                callback.onRejected(rejectedStorageItems, errorResponse, errorMessage);
            }
        };
        new SaveAsyncTask(storage, saveStorageCallback, context).execute();
    }

    /**
     * Local save of the whole list first. On success, one PUT per storage is sent and a single
     * outcome is reported after all of them have answered. A local rejection is forwarded as is,
     * and no request is sent.
     */
    private void saveRegistered(List<Storage> storageList, SaveStorageCallback<HashMap<String, List<StorageItem>>> callback, Context context) {
        SaveStorageCallback<HashMap<String, List<StorageItem>>> saveStorageCallback = new SaveStorageCallback<HashMap<String, List<StorageItem>>>() {
            @Override
            public void onSaved() {
                // CountDownLatch.await blocks, and onSaved is called from onPostExecute on the UI
                // thread, so the waiting runs on its own thread. The caller's callback is
                // therefore invoked from this worker thread.
                Thread savePushWorker = new Thread(() -> {
                    // One count per storage. For an empty list the count is zero, await returns at
                    // once, and onSaved is called without any request.
                    CountDownLatch countDownLatch = new CountDownLatch(storageList.size());
                    // Filled only by error handlers: storage name mapped to all of that storage's
                    // items. Two storages with the same name share one entry, so the later failure
                    // replaces the earlier.
                    final HashMap<String, List<StorageItem>> failedStorages = new HashMap<>();
                    for (final Storage storage : storageList) {
                        StoragePutRequestBody putRequestBody = new StoragePutRequestBody(storage);
                        StoragePutRequest putRequest = new StoragePutRequest(context, putRequestBody);
                        new RequestHandler<StorageResponse>(
                                errorResponse -> {
                                    LogCat.e(TAG, "Storage PUT Request: " + errorResponse.getStatusCode());
                                    failedStorages.put(storage.getName(), storage.getStorageItems());
                                    // Counting down in both the error and the success handler lets
                                    // await return once each request has answered exactly once. If
                                    // a handler were never called, the worker would wait forever.
                                    countDownLatch.countDown();
                                }
                        ) {
                            @Override
                            protected void handleResponse(StorageResponse storageResponse) {
                                countDownLatch.countDown();
                            }
                        }.execute(putRequest);
                    }

                    try {
                        countDownLatch.await();
                        if (failedStorages.isEmpty()) {
                            callback.onSaved();
                        } else {
                            // Passes no single status, since several requests may have failed with
                            // different codes. Each code appears only in the log lines above.
                            callback.onRejected(failedStorages, null, "Check LogCat for further " + "information.");
                        }
                    } catch (InterruptedException e) {
                        LogCat.e(TAG, e.getMessage());
                    }
                });
                savePushWorker.start();
            }

            @Override
            public void onRejected(HashMap<String, List<StorageItem>> rejectedStorageItems, HttpResponseStatus errorResponse, String errorMessage) {
                callback.onRejected(rejectedStorageItems, errorResponse, errorMessage);
            }
        };
        new SaveStorageListAsyncTask(storageList, saveStorageCallback, context).execute();
    }

    /**
     * Local delete only; the caller receives the local count directly.
     */
    private void deleteUnRegistered(String storageName, StorageItem storageItem, DeleteStorageCallback callback, Context context) {
        new DeleteStorageItemAsyncTask(storageName, storageItem, callback, context).execute();
    }

    /**
     * Local whole-storage delete only; no server request is made.
     */
    private void deleteUnRegistered(Storage storage, DeleteStorageCallback callback, Context context) {
        new DeleteStorageAsyncTask(storage, callback, context).execute();
    }

    /**
     * Local delete of every storage; the callback may be null, since the task checks for it.
     */
    private void deleteAllUnRegistered(DeleteStorageCallback callback, Context context) {
        new DeleteAsyncTask(callback, context).execute();
    }

    /**
     * Local save only; a -1 row id from the database becomes onRejected.
     */
    private void saveUnRegistered(String storageName, StorageItem storageItem, SaveStorageCallback<StorageItem> callback, Context context) {
        new SaveItemAsyncTask(storageName, storageItem, callback, context).execute();
    }


    /**
     * Local save only; any items the database refused are passed to onRejected.
     */
    private void saveUnRegistered(Storage storage, SaveStorageCallback<List<StorageItem>> callback, Context context) {
        new SaveAsyncTask(storage, callback, context).execute();
    }

    /**
     * Local save only; the map of refused items per storage name is passed to onRejected when it
     * is not empty.
     */
    private void saveUnRegistered(List<Storage> storages, SaveStorageCallback<HashMap<String, List<StorageItem>>> callback, Context context) {
        new SaveStorageListAsyncTask(storages, callback, context).execute();
    }

    /**
     * The local delete runs first. Its onDeleted always sends the server DELETE for storageName
     * and key, even when the local count is zero. The caller gets that count only after the server
     * succeeds; a server error goes to callback.onError.
     */
    private void deleteRegistered(String storageName, StorageItem storageItem, DeleteStorageCallback callback, Context context) {
        DeleteStorageCallback deleteStorageCallback = new DeleteStorageCallback() {
            @Override
            public void onDeleted(int numberOfDeletedEntities) {
                // The request uses the item's key only; the item's value and timestamp play no
                // part in the server delete.
                StorageDeleteRequest storageDeleteRequest = new StorageDeleteRequest(context, storageName, storageItem.getKey());
                new RequestHandler<StorageResponse>(callback::onError) {
                    @Override
                    protected void handleResponse(StorageResponse storageResponse) {
                        callback.onDeleted(numberOfDeletedEntities);
                    }
                }.execute(storageDeleteRequest);
            }

            @Override
            public void onError(HttpResponseStatus errorResponse) {
                callback.onError(errorResponse);
            }
        };
        new DeleteStorageItemAsyncTask(storageName, storageItem, deleteStorageCallback, context).execute();
    }

    /**
     * Same order as the item delete: remove the storage locally, then send a DELETE by storage
     * name, and report the local count only after the server succeeds.
     */
    private void deleteRegistered(Storage storage, DeleteStorageCallback callback, Context context) {
        DeleteStorageCallback deleteStorageCallback = new DeleteStorageCallback() {
            @Override
            public void onDeleted(int numberOfDeletedEntities) {
                StorageDeleteRequest storageDeleteRequest = new StorageDeleteRequest(context, storage.getName());
                new RequestHandler<StorageResponse>(callback::onError) {
                    @Override
                    protected void handleResponse(StorageResponse storageResponse) {
                        callback.onDeleted(numberOfDeletedEntities);
                    }
                }.execute(storageDeleteRequest);
            }

            @Override
            public void onError(HttpResponseStatus errorResponse) {
                callback.onError(errorResponse);
            }
        };
        new DeleteStorageAsyncTask(storage, deleteStorageCallback, context).execute();
    }

    /**
     * Fills updatedAt only when it is null, so a timestamp set by the caller or loaded from the
     * server is kept. The item passed in is changed in place, and the current time comes from
     * ServiceUtils.getRealTime, converted to a date string.
     */
    private void addUpdatedAt(StorageItem storageItem) {
        if (storageItem.getUpdatedAt() == null) {
            storageItem.setUpdatedAt(StorageDboConverter.parseLongToDateString(ServiceUtils.getRealTime()));
        }
    }

    /**
     * Loads one storage by name on a background thread and hands the result to callback.onLoaded
     * on the UI thread.
     */
    private static class GetStorageAsyncTask extends AsyncTask<Void, Void, Storage> {

        private String storageName;
        private GetStorageCallback<Storage> callback;
        /**
         * Holds the Context weakly so the pending task does not keep it alive. If it has been
         * collected, get() yields null, and that null is what DatabaseProvider.getInstance
         * receives.
         */
        private WeakReference<Context> weakReference;

        GetStorageAsyncTask(String storageName, GetStorageCallback<Storage> callback, Context context) {
            this.storageName = storageName;
            this.callback = callback;
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected Storage doInBackground(Void... voids) {
            return new StoragePeer(DatabaseProvider.getInstance(weakReference.get())).getStorage(storageName);
        }

        @Override
        protected void onPostExecute(Storage storage) {
            super.onPostExecute(storage);
            callback.onLoaded(storage);
        }
    }

    /**
     * Same pattern as GetStorageAsyncTask, but looks up a single item by storage name and key.
     */
    private static class GetStorageItemAsyncTask extends AsyncTask<Void, Void, StorageItem> {

        private String storageName;
        private String key;
        private GetStorageCallback<StorageItem> callback;
        private WeakReference<Context> weakReference;

        GetStorageItemAsyncTask(String storageName, String key, GetStorageCallback<StorageItem> callback, Context context) {
            this.storageName = storageName;
            this.key = key;
            this.callback = callback;
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected StorageItem doInBackground(Void... voids) {
            return new StoragePeer(DatabaseProvider.getInstance(weakReference.get())).getStorageItem(storageName, key);
        }

        @Override
        protected void onPostExecute(StorageItem storage) {
            super.onPostExecute(storage);
            callback.onLoaded(storage);
        }
    }

    /**
     * Loads every local storage. pushStorage and syncStorage use it to build the list they push.
     */
    private static class GetStorageListAsyncTask extends AsyncTask<Void, Void, List<Storage>> {

        private GetStorageCallback<List<Storage>> callback;
        private WeakReference<Context> weakReference;

        GetStorageListAsyncTask(GetStorageCallback<List<Storage>> callback, Context context) {
            this.callback = callback;
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected List<Storage> doInBackground(Void... voids) {
            return new StoragePeer((DatabaseProvider.getInstance(weakReference.get()))).getStorageList();
        }

        @Override
        protected void onPostExecute(List<Storage> storage) {
            super.onPostExecute(storage);
            callback.onLoaded(storage);
        }
    }

    /**
     * StoragePeer.save returns the items it did not write. An empty list means full success;
     * anything else is forwarded as a rejection, with a null status since no request was involved.
     */
    private static class SaveAsyncTask extends AsyncTask<Void, Void, List<StorageItem>> {

        private Storage storage;
        private SaveStorageCallback<List<StorageItem>> callback;
        private WeakReference<Context> weakReference;

        SaveAsyncTask(Storage storage, SaveStorageCallback<List<StorageItem>> callback, Context context) {
            this.storage = storage;
            this.callback = callback;
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected List<StorageItem> doInBackground(Void... voids) {
            return new StoragePeer((DatabaseProvider.getInstance(weakReference.get()))).save(storage);
        }

        @Override
        protected void onPostExecute(List<StorageItem> storageItems) {
            super.onPostExecute(storageItems);
            if (storageItems.isEmpty()) {
                callback.onSaved();
            } else {
                callback.onRejected(storageItems, null,
                        "Failed to save to database. Probably a more recent updatedAt prohibits an update.");
            }
        }
    }

    /**
     * Unlike the other tasks, it accepts a null callback and then runs the save with no report.
     * The result maps storage names to the items not written; an empty map means every item was
     * stored.
     */
    static class SaveStorageListAsyncTask extends AsyncTask<Void, Void, HashMap<String, List<StorageItem>>> {

        private List<Storage> storageList;
        private SaveStorageCallback<HashMap<String, List<StorageItem>>> callback;
        private WeakReference<Context> weakReference;

        SaveStorageListAsyncTask(List<Storage> storageList, SaveStorageCallback<HashMap<String, List<StorageItem>>> callback, Context context) {
            this.storageList = storageList;
            this.callback = callback;
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected HashMap<String, List<StorageItem>> doInBackground(Void... voids) {
            return new StoragePeer(DatabaseProvider.getInstance(weakReference.get())).saveList(storageList);
        }

        @Override
        protected void onPostExecute(HashMap<String, List<StorageItem>> ignoredItems) {
            super.onPostExecute(ignoredItems);
            if (callback != null) {
                if (ignoredItems.isEmpty()) {
                    callback.onSaved();
                } else {
                    callback.onRejected(ignoredItems, null,
                            "Failed to save to database. Probably a more recent updatedAt prohibits an update.");
                }
            }
        }
    }

    /**
     * The database save returns a row id for the single item.
     */
    private static class SaveItemAsyncTask extends AsyncTask<Void, Void, Long> {

        private String storageName;
        private StorageItem storageItem;
        private SaveStorageCallback<StorageItem> callback;
        private WeakReference<Context> weakReference;

        SaveItemAsyncTask(String storageName, StorageItem storageItem, SaveStorageCallback<StorageItem> callback, Context context) {
            this.storageName = storageName;
            this.storageItem = storageItem;
            this.callback = callback;
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected Long doInBackground(Void... voids) {
            return new StoragePeer((DatabaseProvider.getInstance(weakReference.get()))).save(storageName, storageItem);
        }

        @Override
        protected void onPostExecute(Long id) {
            super.onPostExecute(id);
            // -1 is the only value treated as a rejection; any other id, including 0, counts as
            // saved.
            if (id == -1) {
                callback.onRejected(storageItem, null,
                        "Failed to save to database. Probably a more recent updatedAt prohibits an update.");
            } else {
                callback.onSaved();
            }
        }
    }

    /**
     * Clears all local storages; the deleted count goes to the callback when one was given.
     */
    private static class DeleteAsyncTask extends AsyncTask<Void, Void, Integer> {

        private DeleteStorageCallback callback;
        private WeakReference<Context> weakReference;

        DeleteAsyncTask(DeleteStorageCallback callback, Context context) {
            this.weakReference = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return new StoragePeer(DatabaseProvider.getInstance(weakReference.get())).deleteAll();
        }

        @Override
        protected void onPostExecute(Integer deletedItems) {
            super.onPostExecute(deletedItems);
            if (callback != null) {
                callback.onDeleted(deletedItems);
            }
        }
    }

    /**
     * Unlike DeleteAsyncTask, it calls the callback without a null check, so a callback must be
     * supplied. onDeleted is always called, even with a count of zero.
     */
    private static class DeleteStorageAsyncTask extends AsyncTask<Void, Void, Integer> {

        private Storage storage;
        private DeleteStorageCallback callback;
        private WeakReference<Context> weakReference;

        DeleteStorageAsyncTask(Storage storage, DeleteStorageCallback callback, Context context) {
            this.storage = storage;
            this.callback = callback;
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return new StoragePeer(DatabaseProvider.getInstance(weakReference.get())).delete(storage);
        }

        @Override
        protected void onPostExecute(Integer deletedItems) {
            super.onPostExecute(deletedItems);

            callback.onDeleted(deletedItems);
        }
    }

    /**
     * Removes one item, identified by storage name and item, and always reports through onDeleted,
     * never onError.
     */
    private static class DeleteStorageItemAsyncTask extends AsyncTask<Void, Void, Integer> {

        private String storageName;
        private StorageItem storageItem;
        private DeleteStorageCallback callback;
        private WeakReference<Context> weakReference;

        DeleteStorageItemAsyncTask(String storageName, StorageItem storageItem, DeleteStorageCallback callback, Context context) {
            this.storageName = storageName;
            this.storageItem = storageItem;
            this.callback = callback;
            this.weakReference = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return new StoragePeer((DatabaseProvider.getInstance(weakReference.get()))).delete(storageName, storageItem);
        }

        @Override
        protected void onPostExecute(Integer deletedItems) {
            super.onPostExecute(deletedItems);

            callback.onDeleted(deletedItems);
        }
    }

    /**
     * Error callback for the fire-and-forget pushes: the status code is logged and nothing else
     * happens, so a failed push leaves the server behind until the next push or sync.
     */
    private static void logPushError(HttpResponseStatus errorResponse) {
        LogCat.e(TAG, "Storage PUT Request: " + errorResponse.getStatusCode());
    }

    /**
     * Error callback for the GET in syncStorage: a failure is only logged, so neither the local
     * save nor the push-back happens.
     */
    private static void logSyncError(HttpResponseStatus errorResponse) {
        LogCat.e(TAG, "Storage GetRequest: " + errorResponse.getStatusCode());
    }
}
