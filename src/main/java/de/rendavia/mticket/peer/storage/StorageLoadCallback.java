/*
 * Acts both as a request error callback and as a storage load callback, holding two untyped
 * references whose types depend on the caller. onError always casts first to SaveStorageCallback
 * and second to Storage, whatever the kind. onLoaded casts the result to List and passes it on:
 * kind 1 expects first to be a StorageRepositoryImpl$6$1, any other kind a StorageRepositoryImpl,
 * and in both cases second must be a Context.
 */
package de.rendavia.mticket.peer.storage;

import android.content.Context;

import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestResultErrorCallback;

import java.util.List;

public final class StorageLoadCallback implements RequestResultErrorCallback, GetStorageCallback {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Arguments of other types than the casts expect make the callbacks fail with
     * ClassCastException when they run.
     */
    public StorageLoadCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onError(HttpResponseStatus status) {
        StorageRepositoryImpl$2.a((SaveStorageCallback)this.first, (Storage)this.second, status);
    }

    @Override
    public void onLoaded(Object result) {
        switch(this.kind) {
            case 1:
                StorageRepositoryImpl$6$1.a((StorageRepositoryImpl$6$1)this.first, (Context)this.second, (List)result);
                break;
            default:
                StorageRepositoryImpl.b((StorageRepositoryImpl)this.first, (Context)this.second, (List)result);
        }
    }
}
