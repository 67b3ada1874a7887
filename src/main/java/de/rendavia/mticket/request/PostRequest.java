/*
 * Base for POST requests: switches the connection to POST with output enabled, stores the body,
 * and sets the Content-Type and Content-Length headers for it. Any status other than 200 is turned
 * into an HttpResponseStatusException. The signature hooks do nothing.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public abstract class PostRequest<T> extends BaseHttpRequest<T> {

    public PostRequest(final Context context, URL url) {
        super(context, url);
    }

    /**
     * setData writes headers on mConnection, so it runs only after the superclass constructor.
     */
    public PostRequest(final Context context, URL url, final String data, final String contentType) {
        super(context, url);

        setData(data, contentType);
    }

    @Override
    protected void checkResponseSignature(BaseHttpResponse response) throws InvalidSignatureException {

    }

    @Override
    protected void addRequestSignature() {

    }

    @Override
    protected void handleResponseStatus(BaseHttpResponse response) throws HttpResponseStatusException {
        // Only 200 passes; 204 and other 2xx codes throw as well.
        if (response.getHttpResponseStatus().getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new HttpResponseStatusException(response);
        }
    }

    protected void setData(String data, String contentType) {
        mConnection.setRequestProperty("Content-Type", contentType);
        // Counts bytes in the platform default charset, not characters. For example, "ä" is 2
        // bytes in UTF-8, so "ä=1" gives a length of 4.
        mConnection.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
        mRequestBody = data;
    }

    @Override
    protected void setRequestMethod(HttpURLConnection connection) {
        try {
            // If setRequestMethod throws, setDoOutput is skipped and the exception is only
            // printed.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }

}
