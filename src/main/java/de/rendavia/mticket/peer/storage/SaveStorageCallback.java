/*
 * Generic callback for storage writes: success carries nothing, and a rejection hands back the
 * unsaved value with an optional status and message.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;

/**
 * Result of saving into the storage. On rejection it gets what was not saved, the status of the
 * failed request (may be null) and an error message (may be null).
 */
public interface SaveStorageCallback<T> {

    void onSaved();

    void onRejected(T rejected, HttpResponseStatus errorResponse, String errorMessage);
}
