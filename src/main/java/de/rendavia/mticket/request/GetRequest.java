/*
 * Implements the base request as a plain GET with no request signing and no response signature
 * check. When authentication is required, it sends HTTP Basic credentials taken from the first
 * stored access entry that matches the URL, and keeps that entry. When the server answers 401, it
 * writes a warning log message to the database. The message names the kept entry, or says that no
 * entry was found. Every status other than 200 and 401 is raised as an
 * HttpResponseStatusException.
 */
package de.rendavia.mticket.request;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.model.log.GelfLogMessage;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.peer.manifest.HtaccessStoragePeer;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

public abstract class GetRequest<T> extends BaseHttpRequest<T>
{
    /**
     * Set only when addAuthenticationHeader finds an entry; stays null otherwise, which decides
     * which log path a 401 takes.
     */
    private SimpleHtaccessStorageEntry mHtaccessStorageEntry;

    public GetRequest(Context context, URL url)
    {
        super(context, url);
    }

    private void logMissingHtaccessStorageEntry()
    {
        LogCat.e(TAG, "logMissingHtaccessStorageEntry() Authentication failed! No HtaccessStorageEntries available for "
                      + mUrl.toString());

        // Builds a warning-level entry and stores it in the local log table through LogMessagePeer
        // rather than sending it directly.
        LogMessage logMessage = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_WARNING, "Found no HtaccessStorageEntries", getContext());
        logMessage.setMessage("Found no HtaccessStorageEntries for uri " + mUrl.toString());

        LogMessagePeer logPeer = new LogMessagePeer(DatabaseProvider.getInstance(getContext()));
        logPeer.save(logMessage);
    }

    @Override
    protected void addAuthenticationHeader()
    {
        HtaccessStoragePeer htaccessStoragePeer = new HtaccessStoragePeer(getContext(), DatabaseProvider.getInstance(getContext()));
        // When several entries match the URL, only the first one returned is used.
        List<SimpleHtaccessStorageEntry> storageEntries = htaccessStoragePeer.getHtaccessStoreageEntries(mUrl);

        // With no matching entry, no Authorization header is sent and the request goes out
        // unauthenticated.
        if (storageEntries.size() >= 1)
        {
            mHtaccessStorageEntry = storageEntries.get(0);
            addBasicAuthenticationHeader(mHtaccessStorageEntry.getUsername() + ":" + mHtaccessStorageEntry.getPassword());
        }
    }

    /**
     * GET requests carry no signature, so this hook adds nothing.
     */
    @Override
    protected void addRequestSignature()
    {
    }

    /**
     * No signature check is made on responses, so receiveResponse never throws
     * InvalidSignatureException for a GET.
     */
    @Override
    protected void checkResponseSignature(BaseHttpResponse response)
    {
    }

    @Override
    protected void handleResponseStatus(BaseHttpResponse response) throws HttpResponseStatusException
    {
        int statusCode = response.getHttpResponseStatus().getStatusCode();

        switch (statusCode)
        {
            case HttpResponseStatus.OK:
            {
                break;
            }
            // A 401 does not throw: it only logs, so execute() goes on to createResponseObject
            // with the 401 response, and subclasses must handle that status themselves.
            case HttpResponseStatus.UNAUTHORIZED:
            {
                logWrongHtaccessStorageEntry();
                break;
            }
            // Any other code throws, including 2xx codes other than 200 and the 404/500 family;
            // the exception carries the whole response.
            default:
            {
                throw new HttpResponseStatusException(response);
            }
        }
    }

    protected void logWrongHtaccessStorageEntry()
    {
        // A null entry means addAuthenticationHeader found nothing to send, or was not called
        // because authentication was not required.
        if (mHtaccessStorageEntry == null)
        {
            logMissingHtaccessStorageEntry();
        }
        else
        {
            LogCat.e(TAG, "logWrongHtaccessStorageEntry() Authentication failed! The HtaccessStorageEntry for the host " +
                          mHtaccessStorageEntry.getHost() + " seems to be wrong");

            LogMessage logMessage = new GelfLogMessage(GelfLogMessage.LogLevel.LEVEL_WARNING, "Wrong HtaccessStorageEntry", getContext());
            logMessage.setMessage("Wrong HtaccessStorageEntry for uri " + mUrl.toString() + " host=" + mHtaccessStorageEntry.getHost()
                                  + ", username= " + mHtaccessStorageEntry.getUsername() + ", realm= " + mHtaccessStorageEntry.getRealm());

            LogMessagePeer logPeer = new LogMessagePeer(DatabaseProvider.getInstance(getContext()));
            logPeer.save(logMessage);
        }
    }

    @Override
    protected void setRequestMethod(HttpURLConnection connection)
    {
        try
        {
            // On failure the connection keeps its default method, which for HttpURLConnection is
            // GET.
            connection.setRequestMethod("GET");
        }
        catch (ProtocolException e)
        {
            e.printStackTrace();
        }
    }
}
