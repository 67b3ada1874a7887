/*
 * Holds the outcome of one request as one of three kinds: a response with its HTTP code and parsed
 * object, a marker that authentication is required, or an exception. The convenience constructors
 * fix the kind and leave the unused fields at 0 or null. The general constructor accepts any int
 * as the type, so only the convenience constructors guarantee one of the three constants.
 * toOldResponseStatus turns the stored exception into an HttpResponseStatus.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class NewRequestResult<T> {

    public static final int TYPE_RESPONSE = 0;
    public static final int TYPE_AUTH_REQUIRED = 1;
    public static final int TYPE_EXCEPTION = 2;

    private final int mType;
    private final int mCode;
    private final T mResponse;
    private final Exception mException;

    public NewRequestResult(int type, int code, T response, Exception exception) {
        mType = type;
        mCode = code;
        mResponse = response;
        mException = exception;
    }

    /**
     * Response outcome; the exception is always null here, so toOldResponseStatus falls through to
     * UNKNOWN_ERROR for it.
     */
    public NewRequestResult(int code, T response) {
        this(TYPE_RESPONSE, code, response, null);
    }

    /**
     * For example, new NewRequestResult(TYPE_AUTH_REQUIRED) gives code 0, no response and no
     * exception.
     */
    public NewRequestResult(int type) {
        this(type, 0, null, null);
    }

    public NewRequestResult(Exception exception) {
        this(TYPE_EXCEPTION, 0, null, exception);
    }

    public int getCode() {
        return mCode;
    }

    public Exception getException() {
        return mException;
    }

    public T getResponse() {
        return mResponse;
    }

    public int getType() {
        return mType;
    }

    /**
     * Only mException is consulted; mType and mCode play no part. A null exception matches no
     * instanceof test and ends as UNKNOWN_ERROR.
     */
    public HttpResponseStatus toOldResponseStatus(Context context) {
        final HttpResponseStatus httpResponseStatus;

        // An HttpResponseStatusException already carries a full status, which is returned as is
        // and without the exception attached.
        if (mException instanceof HttpResponseStatusException) {
            HttpResponseStatusException responseStatusException = (HttpResponseStatusException) mException;
            httpResponseStatus = responseStatusException.getHttpResponseStatus();

        } else {
            if (mException instanceof ConnectException) {
                httpResponseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT);

            } else if (mException instanceof SocketTimeoutException) {
                httpResponseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);

            } else if (mException instanceof SSLException) {
                // SSL failures get the same socket-timeout constant as SocketTimeoutException.
                httpResponseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);

            } else if (mException instanceof InvalidSignatureException) {
                httpResponseStatus = new HttpResponseStatus(HttpResponseStatus.INVALID_SIGNATURE);

            } else if (mException instanceof UnknownHostException) {
                // An unresolved host is split by device connectivity: with a connection it counts
                // as unreachable, without one as no internet.
                if (DeviceUtils.isConnectedToInternet(context)) {
                    httpResponseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_UNREACHABLE);
                } else {
                    httpResponseStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_NO_INTERNET);
                }
            } else {
                httpResponseStatus = new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR);
            }

            // Every mapped status keeps the original exception so callers can still inspect its
            // cause.
            httpResponseStatus.setException(mException);
        }

        return httpResponseStatus;
    }

}
