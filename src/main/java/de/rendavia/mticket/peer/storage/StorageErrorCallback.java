/*
 * Sends request errors to one of two static methods of StorageRepositoryImpl, chosen by kind: 0
 * goes to a, any other value goes to c. HANDLER_A and HANDLER_B are shared instances for kinds 0
 * and 1.
 */
package de.rendavia.mticket.peer.storage;

import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestResultErrorCallback;

public final class StorageErrorCallback implements RequestResultErrorCallback {
    public static final StorageErrorCallback HANDLER_A = new StorageErrorCallback(0);
    public static final StorageErrorCallback HANDLER_B = new StorageErrorCallback(1);

    public final int kind;

    public StorageErrorCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onError(HttpResponseStatus status) {
        switch(this.kind) {
            case 0:
                StorageRepositoryImpl.a(status);
                break;
            default:
                StorageRepositoryImpl.c(status);
        }
    }
}
