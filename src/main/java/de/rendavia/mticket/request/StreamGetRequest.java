/*
 * GET request that does not read the body in receiveResponse. It returns a BaseHttpResponse with
 * status, headers and a null body, and leaves the stream on mConnection. createResponseObject
 * reads that stream later and only passes it to the subclass's InputStream overload for status
 * 200. No authentication is required.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.network.HttpHeaderList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET request whose response body is read directly
 * from the connection's input stream.
 */
public abstract class StreamGetRequest<Result> extends GetRequest<Result> {

    public StreamGetRequest(Context context, URL url) {
        super(context, url);
    }

    @Override
    protected BaseHttpResponse receiveResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode connects if needed and reads the status line; the message comes from the
        // same response.
        HttpResponseStatus responseStatus = new HttpResponseStatus();
        responseStatus.setStatusCode(connection.getResponseCode());
        responseStatus.setStatusCodeMessage(connection.getResponseMessage());

        HttpHeaderList headerList = new HttpHeaderList(connection.getHeaderFields());

        // A 401 is only logged; the response is still returned normally.
        if (responseStatus.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            logWrongHtaccessStorageEntry();
        }

        // The null body is intended: the content is read later from mConnection in
        // createResponseObject.
        return new BaseHttpResponse(responseStatus, headerList, null);
    }

    @Override
    protected Result createResponseObject(BaseHttpResponse response) {
        try {
            // Any status other than 200, including 204, yields null without touching the stream.
            if (response.getHttpResponseStatus().getStatusCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return createResponseObject(mConnection.getInputStream());
        } catch (IOException ex) {
            LogCat.stackTrace("BaseHttpRequest", ex);
            // The IOException is stored on the response status so callers can see why the result
            // is null.
            response.getHttpResponseStatus().setException(ex);
        }
        return null;
    }

    /**
     * Subclass overload that builds the result from the open response stream.
     */
    protected abstract Result createResponseObject(InputStream inputStream);

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }

}
