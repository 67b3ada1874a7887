/*
 * Wraps a CustomerDataRequestCallback so it can be used wherever a b_2 or a
 * RequestResultErrorCallback is expected. Request errors go unchanged to the wrapped callback's
 * onError. A wrong-authentication signal instead hands the wrapped callback to
 * TickeosLibraryInternal.a.
 */
package de.rendavia.mticket.internal;

import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestResultErrorCallback;
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback;
import de.rendavia.ticketkauf.helper.b_2;

/**
 * Adapts a {@link CustomerDataRequestCallback} callback to the request error callbacks.
 */
public final class CustomerDataCallbackAdapter implements b_2, RequestResultErrorCallback {

    public final CustomerDataRequestCallback callback;

    public CustomerDataCallbackAdapter(CustomerDataRequestCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(HttpResponseStatus status) {
        callback.onError(status);
    }

    @Override
    public void onUserAuthentificationWrong() {
        TickeosLibraryInternal.a(callback);
    }

}
