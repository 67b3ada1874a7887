/*
 * Generic callback that hands the result of a storage load to the caller.
 */
package de.rendavia.mticket.peer.storage;

/**
 * Receives what was loaded from the storage; null when nothing was found.
 */
public interface GetStorageCallback<T> {

    void onLoaded(T result);
}
