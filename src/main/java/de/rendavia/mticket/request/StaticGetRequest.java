/*
 * Reads the status and headers first, then takes the body from the input stream below 400 and from
 * the error stream otherwise. It decrypts the body with the AES key and gunzips it. If reading or
 * unzipping leaves no response, it runs the subclass's dynamic POST request on the same thread and
 * returns that response instead. Failures go to LogCat and are also stored as GELF error messages
 * through LogMessagePeer. The server time offset is saved for whichever response results.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.SymmetricKeyDecryption;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.log.GelfLogMessage;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.network.HttpHeaderList;
import de.rendavia.mticket.network.HttpUtils;
import de.rendavia.mticket.peer.LogMessagePeer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET request whose response is encrypted and gzipped.
 * <p>
 * If the response can't be read or decrypted, the dynamic request
 * is executed instead.
 */
public abstract class StaticGetRequest<T> extends GetRequest<T> {

    public StaticGetRequest(final Context context, URL url) {
        super(context, url);
    }

    private static final String TAG = StaticGetRequest.class.getSimpleName();

    @Override
    protected BaseHttpResponse receiveResponse(HttpURLConnection connection) throws HttpResponseStatusException, InvalidSignatureException, IOException {
        HttpResponseStatus responseStatus = new HttpResponseStatus(connection);
        HttpHeaderList headerList = new HttpHeaderList(connection.getHeaderFields());
        BaseHttpResponse response = null;

        InputStream responseStream = null;
        try {
            // HttpURLConnection.getInputStream throws for statuses of 400 and above, so those read
            // the error stream and are also logged.
            if (responseStatus.getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                responseStream = connection.getInputStream();
            } else {
                responseStream = connection.getErrorStream();
                logStaticRequestStatus(responseStatus);
            }


            byte[] responseData = SymmetricKeyDecryption.decrypt(HttpUtils.convertInputStreamToByteArray(responseStream), SymmetricKeyDecryption.getAESKey());
            String unzippedPayload = null;

            try {
                // Any gunzip error is caught, so unzippedPayload stays null and the dynamic
                // request later takes over.
                unzippedPayload = SymmetricKeyDecryption.gunzip(responseData);
            } catch (Exception e) {
                LogCat.stackTrace(TAG, e);
                logStaticRequestResponseError();
            }
            if (unzippedPayload != null) {
                response = new BaseHttpResponse(responseStatus, headerList, unzippedPayload);
            }

        } catch (IOException e) {
            // A read error is logged only; response stays null, which triggers the fallback below.
            LogCat.stackTrace(TAG, e.getClass().getSimpleName()
                    + " while reading input stream. " + e.getMessage(), e);
        } finally {
            // The stream is closed in finally even when decryption or reading failed.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    LogCat.stackTrace(TAG, e);
                }
            }
        }

        // Only a missing response triggers the fallback, not an error status. A 404 whose body
        // decrypts and unzips is returned as a 404 response.
        if (response == null) {
            response = runDynamicRequest();
        }

        // Disconnect comes after the dynamic request, so the static connection is still open while
        // it runs.
        connection.disconnect();

        if (response != null) {
            // runDynamicRequest may return null, and then no offset is saved.
            saveServerTimeOffset(response);
        }

        return response;
    }

    /**
     * Name used in both stored log messages to identify the request.
     */
    @NonNull
    protected abstract String getLogRequestName();

    private void logStaticRequestResponseError() {
        String alertString = "Response from " + getLogRequestName() + " could not be decrypted";
        // The short alertString goes to the constructor; setMessage adds the URL as the longer
        // text.
        LogMessage log = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_ERROR, alertString, getContext());
        log.setMessage(alertString + ". url=" + mUrl);

        LogMessagePeer peer = new LogMessagePeer(DatabaseProvider.getInstance(getContext()));
        peer.save(log);
    }

    private void logStaticRequestStatus(HttpResponseStatus responseStatus) {
        // For example, "StatusCode 404 for X returned", with the status message added in the
        // detailed text.
        String alertString = "StatusCode " + responseStatus.getStatusCode() + " for " + getLogRequestName() + " returned";
        LogMessage log = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_ERROR, alertString, getContext());
        log.setMessage("StatusCode " + responseStatus.getStatusCode() + " (" + responseStatus.getStatusCodeMessage() + ") for " + getLogRequestName() + " returned. url=" + mUrl);

        LogMessagePeer peer = new LogMessagePeer(DatabaseProvider.getInstance(getContext()));
        peer.save(log);
    }

    /**
     * Returns the dynamic request if the static request failed. For this case
     * subclasses of StaticGetRequest have to provide an appropriate dynamic request
     * which has to return the same response object.
     *
     * @return Instance of a subclass of {@link TickeosPostRequest} which will be executed
     * instead of the static request.
     */
    public abstract TickeosPostRequest<T> getDynamicRequest();

    /**
     * Runs the fallback synchronously. AuthRequiredException is logged and gives null; the
     * declared exceptions propagate out of receiveResponse.
     */
    private BaseHttpResponse runDynamicRequest() throws HttpResponseStatusException, InvalidSignatureException, IOException {
        BaseHttpRequest<T> request = getDynamicRequest();

        try {
            request.execute();

            return request.getResponse();

        } catch (AuthRequiredException ex) {
            LogCat.stackTrace(TAG, ex);
        }

        return null;
    }

}
