/*
 * Receives the result object of a request that succeeded.
 */
package de.rendavia.mticket.request;

public interface RequestResultSuccessCallback<T> {

    public void onResult(T result);
}
