/*
 * Callback through which a storage deletion reports either the deleted count or the HTTP status of
 * the failure.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Result of deleting storages or storage items: the number of deleted entities, or the status of
 * the failed request.
 */
public interface DeleteStorageCallback {

    void onDeleted(int numberOfDeletedEntities);

    void onError(HttpResponseStatus errorResponse);
}
