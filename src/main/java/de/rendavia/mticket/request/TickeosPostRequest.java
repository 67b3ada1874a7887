/*
 * Gives the backend request base POST semantics. setRequestMethod always switches the connection
 * to POST and enables output. The body constructor also fixes the JSON content type and a
 * Content-Length computed from the UTF-8 bytes of the body, which it keeps for sending.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POST request to the shop backend with an optional JSON body.
 */
public abstract class TickeosPostRequest<T> extends TickeosRequest<T> {

    private static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    public TickeosPostRequest(Context context, URL url) {
        super(context, url);
    }

    public TickeosPostRequest(Context context, URL url, String jsonBody) {
        super(context, url);
        mConnection.setRequestProperty("Content-Type", CONTENT_TYPE_JSON);
        // The length counts UTF-8 bytes, not characters: "ä" is one char but two bytes, so a body
        // {"a":"ä"} of 9 chars is declared as 10. A null body throws NullPointerException here;
        // the one-argument constructor covers requests without a body.
        mConnection.setRequestProperty("Content-Length", String.valueOf(jsonBody.getBytes(StandardCharsets.UTF_8).length));
        mRequestBody = jsonBody;
    }

    @Override
    protected void setRequestMethod(HttpURLConnection connection) {
        try {
            connection.setRequestMethod(RequestMethod.POST.key);
            // HttpURLConnection refuses to hand out an output stream for the body unless doOutput
            // is set.
            connection.setDoOutput(true);
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
    }
}
