/*
 * POST request without authentication or an auth header. It hands back the raw response body as a
 * String. The caller decides whether the connection follows redirects.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import java.net.URL;

public class SimplePostRequest<T> extends PostRequest<String> {

    public SimplePostRequest(final Context context, URL url, final String data, final String contentType, boolean isRedirecting) {
        super(context, url, data, contentType);
        // Set on mConnection inside the constructor, before the request is sent.
        mConnection.setInstanceFollowRedirects(isRedirecting);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected String createResponseObject(BaseHttpResponse response) {
        return response.getBody();
    }

    @Override
    protected void addAuthenticationHeader() {

    }
}
