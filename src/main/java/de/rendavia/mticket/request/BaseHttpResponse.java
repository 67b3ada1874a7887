/*
 * Holds one HTTP outcome, made of a status, headers and body, and can be passed between Android
 * components as a Parcelable. It can be built from a live connection (reading the success or error
 * stream), from explicit parts, from a parcel, or from a thrown exception mapped to an app-level
 * status code. Whenever a body is set on a non-200 response, a JSON error body is parsed into a
 * server message and an optional error dialog on the shared HttpResponseStatus. Accessors give
 * header lookup, the server Date as epoch milliseconds, and an emptiness test for the body.
 */
package de.rendavia.mticket.request;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.model.error.ErrorDialogInfo;
import de.rendavia.mticket.network.HttpHeaderList;
import de.rendavia.mticket.network.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.SSLException;

public class BaseHttpResponse implements Parcelable
{
    private static final String TAG = "BaseHttpResponse";
    /**
     * Matches the HTTP Date header format, e.g. "Tue, 3 Jun 2008 11:05:30 GMT"; it is parsed with
     * Locale.ENGLISH so day and month names match on any device language.
     */
    private static final String DATE_SERVER_PATTERN = "EEE, d MMM yyyy HH:mm:ss z";
    private String mBody;
    private HttpHeaderList mHeaders;
    private HttpResponseStatus mStatus;
    /**
     * Fields are read in the same order writeToParcel writes them (status, header bundle, body).
     * setBody is not called, so no error JSON is parsed again; the server message arrives inside
     * the parcelled status.
     */
    private BaseHttpResponse(Parcel parcel)
    {
        mStatus = parcel.readParcelable(HttpResponseStatus.class.getClassLoader());
        Bundle headerBundle = parcel.readBundle(getClass().getClassLoader());
        mHeaders = headerBundle != null ? new HttpHeaderList(headerBundle) : null;
        mBody = parcel.readString();
    }
    /**
     * The status must be assigned before setBody, because setBody reads it to decide whether to
     * parse an error body.
     */
    public BaseHttpResponse(HttpResponseStatus status, HttpHeaderList headers, String body)
    {
        this.mStatus = status;
        this.mHeaders = headers;
        setBody(body);
    }
    public BaseHttpResponse(HttpURLConnection connection)
    {
        String response = null;
        InputStream inputStream = null;
        // The status is read first; both the stream choice below and setBody depend on it.
        setStatus(connection);
        setHeader(connection);
        try
        {
            // HttpURLConnection throws from getInputStream() for codes of 400 and above, so those
            // bodies are taken from getErrorStream().
            if (mStatus.getStatusCode() < 400)
            {
                inputStream = connection.getInputStream();
            }
            else
            {
                inputStream = connection.getErrorStream();
            }

            response = HttpUtils.convertInputStreamToString(inputStream);
        }
        catch (IOException e)
        {
            // On a read failure the body stays null, but the status and headers read above are
            // kept.
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + " while reading input stream. " + e.getMessage(), e);
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    LogCat.stackTrace(TAG, e);
                }
            }
        }

        setBody(response);
    }
    /**
     * Turns a failure into a response, so callers can treat network errors and HTTP errors alike.
     */
    public BaseHttpResponse(Throwable exception)
    {
        if (exception instanceof HttpResponseStatusException)
        {
            // Reuses the wrapped response's status object itself, not a copy, and does not attach
            // the exception to it.
            mStatus = ((HttpResponseStatusException)exception).getBaseHttpResponse().getHttpResponseStatus();
            mHeaders = ((HttpResponseStatusException)exception).getBaseHttpResponse().getHttpHeaderList();
            mBody = ((HttpResponseStatusException)exception).getBaseHttpResponse().getBody();
            return;
        }
        // For these mapped cases the headers and body stay null, and the exception is kept on the
        // status.
        if (exception instanceof ConnectException)
        {
            mStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_CONNECTION_TIMEOUT);
        }
        else if (exception instanceof SocketTimeoutException)
        {
            mStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
        }
        else if (exception instanceof SSLException)
        {
            mStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_SOCKET_TIMEOUT);
        }
        else if (exception instanceof InvalidSignatureException)
        {
            mStatus = new HttpResponseStatus(HttpResponseStatus.INVALID_SIGNATURE);
        }
        else if (exception instanceof UnknownHostException)
        {
            mStatus = new HttpResponseStatus(HttpResponseStatus.NETWORK_UNREACHABLE);
        }
        else
        {
            mStatus = new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR);
        }
        mStatus.setException(exception);
    }
    /**
     * Returns null unless the body is non-empty, Content-Type starts with application/json (so
     * "application/json; charset=utf-8" also qualifies), and the JSON is an object. Any parse
     * error is logged and also gives null.
     */
    private String getErrorMessageFromServer()
    {
        String contentType = getHeaderByName("Content-Type");
        String errorMessage = null;
        if (mBody != null && mBody.length() > 0
            && contentType != null && contentType.startsWith("application/json"))
        {
            try
            {
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(mBody);
                if (jsonElement.isJsonObject())
                {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    // An error body with actions is the error dialog (message and buttons) CustomErrorDialog shows
                    if (jsonObject.has("actions"))
                    {
                        mStatus.setErrorDialog(GsonUtils.getGson().fromJson(jsonObject, ErrorDialogInfo.class));
                    }
                    // Only a string value counts: {"message":"Not allowed"} yields "Not allowed",
                    // while {"message":42} or {"message":null} leaves the message null.
                    if (jsonObject.has("message"))
                    {
                        JsonElement element = jsonObject.get("message");
                        if (element.isJsonPrimitive())
                        {
                            JsonPrimitive jsonPrimitive = (JsonPrimitive)element;
                            if (jsonPrimitive.isString())
                            {
                                errorMessage = jsonPrimitive.getAsString();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LogCat.stackTrace(TAG, "getErrorMessageFromServer() parsing of json body failed", e);
            }
        }
        return errorMessage;
    }
    private void setBody(String body)
    {
        this.mBody = body;
        // Any code other than exactly 200, including other 2xx codes and the negative app codes,
        // has its body scanned; the server message is overwritten, possibly with null.
        if (mStatus.getStatusCode() != HttpResponseStatus.OK) 
        {
            mStatus.setServerMessage(getErrorMessageFromServer());
            if (mStatus.hasServerMessage())
            {
                LogCat.w(TAG, "Server responds with: " + mStatus.getServerMessage());
            }
        }
    }
    private void setHeader(HttpURLConnection connection)
    {
        this.mHeaders = new HttpHeaderList(connection.getHeaderFields());
    }
    private void setStatus(HttpURLConnection connection)
    {
        this.mStatus = new HttpResponseStatus(connection);
    }
    public String getBody()
    {
        return mBody;
    }

    public String getHeaderByName(String name)
    {
        if (mHeaders != null && mHeaders.contains(name))
        {
            return mHeaders.get(name);
        }
        return null;
    }
    public HttpHeaderList getHttpHeaderList()
    {
        return mHeaders;
    }
    @NonNull
    public HttpResponseStatus getHttpResponseStatus()
    {
        return mStatus;
    }
    /**
     * Returns the server Date in epoch milliseconds. When the header is missing
     * (NullPointerException) or unparseable, it falls back to the device's current time, which
     * makes the stored clock offset about zero.
     */
    public long getServerTime()
    {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_SERVER_PATTERN, Locale.ENGLISH);
        String date_string = getHeaderByName("Date");
        long time = System.currentTimeMillis();
        try
        {
            time = sdf.parse(date_string).getTime();
        }
        catch (IllegalArgumentException | NullPointerException | ParseException e)
        {
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + " in getServerTimeOffset: " + e.getMessage(), e);
        }
        return time;
    }
    public boolean isBodyEmpty()
    {
        // Empty JSON containers count as empty too; the test is exact, so "{ }" or a body with
        // surrounding whitespace is not treated as empty.
        return mBody == null || mBody.length() == 0 || mBody.equals("{}") || mBody.equals("[]");
    }
    @Override
    public int describeContents()
    {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must stay in step with the parcel constructor above.
        dest.writeParcelable(mStatus, 0);
        // mHeaders is null for responses built from non-status exceptions; a null bundle is
        // written for those.
        dest.writeBundle(mHeaders != null ? mHeaders.getAsBundle() : null);
        dest.writeString(mBody);
    }

    public static final Creator<BaseHttpResponse> CREATOR = new Creator<BaseHttpResponse>()
    {
        public BaseHttpResponse createFromParcel(Parcel in)
        {
            return new BaseHttpResponse(in);
        }

        @Override
        public BaseHttpResponse[] newArray(int size)
        {
            return new BaseHttpResponse[size];
        }
    };
}
