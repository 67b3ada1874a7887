/*
 * Receives the HttpResponseStatus of a request that failed.
 */
package de.rendavia.mticket.request;

public interface RequestResultErrorCallback {

    public void onError(HttpResponseStatus httpResponseStatus);
}
