/*
 * Adapts a request error to a DeleteStorageCallback: every status passed to onError goes unchanged
 * to the wrapped callback's onError.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestResultErrorCallback;

public final class DeleteStorageErrorCallback implements RequestResultErrorCallback {
    public final int kind;
    public final DeleteStorageCallback callback;

    /**
     * callback must not be null, since onError calls it without a check.
     */
    public DeleteStorageErrorCallback(DeleteStorageCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onError(HttpResponseStatus status) {
        switch(this.kind) {
            default:
                this.callback.onError(status);
                break;
        }
    }
}
