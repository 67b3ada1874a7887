/*
 * Sets up an HttpURLConnection in the constructor with fixed timeouts and common headers, then
 * lets subclasses supply the method, authentication, signing, status handling and response parsing
 * through abstract hooks. A caller builds a subclass instance on the calling thread and calls
 * execute() on a worker thread. execute() adds authentication and signature headers, sends the
 * optional body, then reads the response. It checks the status and signature, then records the
 * server clock and the dynamic-content flag before the subclass turns the response into its result
 * object.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.WorkerThread;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.network.HttpHeaderList;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseHttpRequest<ResponseObject>
{
    protected static final String TAG = "BaseHttpRequest";

    /**
     * Timeouts are in milliseconds: 30 s to establish the connection, 60 s to wait for data on a
     * read.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    private static final int DEFAULT_SOCKET_TIMEOUT = 60000;

    protected HttpURLConnection mConnection;
    private final Context mContext;
    protected URL mUrl;
    protected String mRequestBody;
    private BaseHttpResponse mHttpResponse;
    private long mStartTimestamp = 0;

    public BaseHttpRequest(Context context, URL url)
    {
        mContext = context;

        mUrl = url;

        // This is a system property, so it turns off connection reuse for every HttpURLConnection
        // in the process, not only this request.
        System.setProperty("http.keepAlive", "false");

        try
        {
            mConnection = (HttpURLConnection)mUrl.openConnection();

            mConnection.setUseCaches(false);
            mConnection.setInstanceFollowRedirects(true);

            mConnection.setDoInput(true);
            mConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            mConnection.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);

            // Subclass hook called from the base constructor, before any subclass field
            // initialisers run, so implementations must not rely on their own fields.
            setRequestMethod(mConnection);

            int port = mUrl.getPort();

            if (port == -1)
            {
                port = mUrl.getDefaultPort();
            }

            mConnection.setRequestProperty("Host", mUrl.getHost() + ":" + port);
            mConnection.setRequestProperty("Accept-Language", getAppLanguage(context));
            mConnection.setRequestProperty("Accept-Charset", "utf-8");
            mConnection.setRequestProperty("User-Agent", getUserAgent(getContext()));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the session flag untouched when the header is absent; any value other than "1"
     * (case-insensitive) stores false.
     */
    private void checkDynamicContentRequired(BaseHttpResponse response)
    {
        final String headerResponse = response.getHeaderByName("X-Eos-Dynamic-Content-Required");

        if (headerResponse != null)
        {
            boolean isDynamicContentRequired = "1".equalsIgnoreCase(headerResponse);

            MobileShopSession.setIsDynamicContentRequired(getContext(), isDynamicContentRequired);
        }
    }

    protected static String getAppLanguage(Context ctx)
    {
        // Falls back to "en" when no customer language has been stored.
        return SharedPrefs.readString(ctx, MobileShopPrefKey.CUSTOMER_LANGUAGE, "en");
    }

    protected static String getUserAgent(Context context)
    {
        return BackendManager.getActiveBackend().getUserAgent(context);
    }

    protected void addBasicAuthenticationHeader(String login)
    {
        // NO_WRAP keeps the Base64 text on one line, as a header value cannot contain a line
        // break; login is expected as "user:password".
        String basicAuth = "Basic " + Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
        mConnection.setRequestProperty("Authorization", basicAuth);
    }

    protected abstract void addAuthenticationHeader() throws AuthRequiredException;

    protected abstract void addRequestSignature();

    protected abstract void checkResponseSignature(BaseHttpResponse response) throws InvalidSignatureException;

    @WorkerThread
    protected abstract ResponseObject createResponseObject(BaseHttpResponse httpResponse);

    /** Cancels the request by disconnecting the connection. */
    public void cancel()
    {
        if (mConnection != null)
        {
            mConnection.disconnect();
        }
    }

    /**
     * Executes the HTTP request synchronously and returns the response as object.
     */
    @WorkerThread
    public ResponseObject execute() throws AuthRequiredException, HttpResponseStatusException,
            InvalidSignatureException, IOException
    {
        // Headers must be added here, before connect() or getOutputStream(), because request
        // properties cannot be changed once the connection is open.
        if (isAuthenticationRequired())
        {
            addAuthenticationHeader();
        }

        addRequestSignature();

        new HttpHeaderList(mConnection.getRequestProperties());

        // Only POST or PUT with a non-null body write a body; every other case, including POST
        // with a null body, just connects.
        if ((!mConnection.getRequestMethod().equals("POST") &&
             !mConnection.getRequestMethod().equals("PUT")) ||
            mRequestBody == null)
        {
            mStartTimestamp = ServiceUtils.getRealTime();
            mConnection.connect();
        }
        else
        {
            // getOutputStream() opens the connection itself, so this branch needs no explicit
            // connect(); the body is always sent as UTF-8.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mConnection.getOutputStream(), "utf-8");
            mStartTimestamp = ServiceUtils.getRealTime();
            outputStreamWriter.write(mRequestBody);
            outputStreamWriter.close();
        }

        mHttpResponse = receiveResponse(mConnection);

        return createResponseObject(mHttpResponse);
    }

    /**
     * Returns the context of this request.
     *
     * @return The context of this request.
     */
    protected Context getContext()
    {
        return mContext;
    }

    public BaseHttpResponse getResponse()
    {
        return mHttpResponse;
    }

    protected abstract void handleResponseStatus(BaseHttpResponse response) throws HttpResponseStatusException;

    protected abstract boolean isAuthenticationRequired();

    @WorkerThread
    protected BaseHttpResponse receiveResponse(HttpURLConnection connection) throws HttpResponseStatusException,
            InvalidSignatureException, IOException
    {
        // The response, including its whole body, is read before disconnect(), because
        // disconnecting closes the streams it reads from.
        BaseHttpResponse httpResponse = new BaseHttpResponse(connection);

        connection.disconnect();

        // A status failure throws before the signature is checked, and the server time and
        // dynamic-content flag are stored only when both checks pass.
        handleResponseStatus(httpResponse);
        checkResponseSignature(httpResponse);

        saveServerTimeOffset(httpResponse);
        checkDynamicContentRequired(httpResponse);

        return httpResponse;
    }

    protected void saveServerTimeOffset(BaseHttpResponse response)
    {
        // Pairs the server's Date with the elapsed-since-boot clock, which is not affected by
        // changes to the wall clock.
        ServiceUtils.updateServerTime(mContext, response.getServerTime(), SystemClock.elapsedRealtime());
    }

    protected abstract void setRequestMethod(HttpURLConnection connection);
}
