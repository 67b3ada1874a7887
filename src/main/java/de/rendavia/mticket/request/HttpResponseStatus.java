/*
 * Carries the result code of a request together with the status line text, a server-supplied
 * message, an optional error dialog description and the causing exception. Codes from 200 up are
 * real HTTP codes; the small and negative values mark failures that had no HTTP reply. Every
 * public constructor starts with empty message strings. It can be written to a Parcel and rebuilt
 * from one, field by field in a fixed order.
 */
package de.rendavia.mticket.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.model.error.ErrorDialogInfo;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpResponseStatus implements Parcelable
{
	/**
	 * Values from 0 to 5 and the negative ones below are app-level codes set when no HTTP status
	 * exists, for example from a caught exception.
	 */
	public static final int NETWORK_UNREACHABLE = 0;
	@Deprecated
	public static final int NETWORK_NO_HTTP_RESPONSE = 1;
	public static final int NETWORK_CONNECTION_TIMEOUT = 2;
	public static final int NETWORK_SOCKET_TIMEOUT = 3;
	public static final int NETWORK_NO_INTERNET = 4;
	public static final int INVALID_SIGNATURE = 5;
	public static final int OK = 200;
	public static final int NOT_FOUND = 404;
	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int FORBIDDEN = 403;
	public static final int SYSTEM_MAINTENANCE = 503;
	public static final int OUTDATED_APP_VERSION = 409;
	public static final int OUTDATED_OS_VERSION = 410;
	public static final int INTERNAL_SERVER_ERROR = 500;

	public static final int NO_USER_LOGGED_IN = -2;
	public static final int UNKNOWN_ERROR = -1;

	private Throwable exception;
	private int status_code;
	private String status_code_msg;
	private String server_message;
	private ErrorDialogInfo mErrorDialog;

	private static final String TAG = "HttpResponseStatus";

	public ErrorDialogInfo getErrorDialog()
	{
		return mErrorDialog;
	}

	public Throwable getException()
	{
		return exception;
	}

	public String getExceptionMessage()
	{
		return exception.getMessage();
	}

	public String getServerMessage()
	{
		return server_message;
	}

	public int getStatusCode()
	{
		return status_code;
	}

	public String getStatusCodeMessage()
	{
		return status_code_msg;
	}

	public boolean hasException()
	{
		return exception != null;
	}

	/**
	 * TextUtils.isGraphic needs at least one visible character, so a message of only spaces counts
	 * as absent.
	 */
	public boolean hasExceptionMessage()
	{
		return hasException() && exception.getMessage() != null && TextUtils.isGraphic(exception.getMessage());
	}

	public boolean hasServerMessage()
	{
		// Null-safe, because setServerMessage can receive null when an error body holds no
		// message.
		return server_message != null && TextUtils.isGraphic(server_message);
	}

	public void setErrorDialog(ErrorDialogInfo errorDialog)
	{
		mErrorDialog = errorDialog;
	}

	public void setException(Throwable throwable)
	{
		exception = throwable;
	}

	public void setServerMessage(String serverMessage)
	{
		server_message = serverMessage;
	}

	public void setStatusCode(int statuscode)
	{
		status_code = statuscode;
	}

	public void setStatusCodeMessage(String message)
	{
		status_code_msg = message;
	}

	/**
	 * Without a code, the status starts as UNKNOWN_ERROR (-1).
	 */
	public HttpResponseStatus()
	{
		server_message = "";
		status_code_msg = "";
		setStatusCode(UNKNOWN_ERROR);
	}

	public HttpResponseStatus(int statusCode)
	{
		server_message = "";
		status_code_msg = "";
		setStatusCode(statusCode);
	}

	/**
	 * Reading the code may itself trigger the network exchange; an IOException from it leaves this
	 * constructor unchanged and unwrapped, though the signature does not declare it.
	 */
	public HttpResponseStatus(HttpURLConnection connection)
	{
		server_message = "";
		status_code_msg = "";
		try
		{
			setStatusCode(connection.getResponseCode());
			setStatusCodeMessage(connection.getResponseMessage());
		}
		catch (IOException e)
		{
			// rethrow the checked exception without declaring it
			throw HttpResponseStatus.<RuntimeException>sneakyThrow(e);
		}
	}

	private HttpResponseStatus(Parcel parcel)
	{
		server_message = "";
		status_code_msg = "";
		// Reads the values in the order writeToParcel writes them; a change to one method must be
		// mirrored in the other.
		status_code = parcel.readInt();
		status_code_msg = parcel.readString();
		server_message = parcel.readString();
		exception = (Throwable)parcel.readSerializable();
		mErrorDialog = parcel.readParcelable(ErrorDialogInfo.class.getClassLoader());
	}

	/**
	 * T is inferred as RuntimeException at the call site, so the compiler accepts throwing a
	 * checked exception; the cast has no effect at runtime and the original exception is thrown.
	 * The return type only lets callers write "throw".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
	{
		throw (T) throwable;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		// For example, status 404 with message "Not Found" and no other data gives
		// "HttpResponseStatus{status_code = 404, status_code_msg = Not Found}".
		String str = "HttpResponseStatus";
		str += "{status_code = " + status_code;
		str += ", status_code_msg = " + status_code_msg;
		if (hasServerMessage())
		{
			str += ", server_message = " + server_message;
		}
		if (hasException())
		{
			str += ", exception = " + exception.getClass().getSimpleName() + ": " + exception.getMessage();
		}
		str += "}";

		return str;
	}

	public void writeToParcel(Parcel pa, int flags)
	{
		pa.writeInt(status_code);
		pa.writeString(status_code_msg);
		pa.writeString(server_message);
		// Throwable implements Serializable, so the exception is written with Java serialization;
		// a null exception is read back as null.
		pa.writeSerializable(exception);
		pa.writeParcelable(mErrorDialog, flags);
	}

	public static final Parcelable.Creator<HttpResponseStatus> CREATOR = new Parcelable.Creator<HttpResponseStatus>()
	{
		public HttpResponseStatus createFromParcel(Parcel pa)
		{
			return new HttpResponseStatus(pa);
		}

		public HttpResponseStatus[] newArray(int size)
		{
			return new HttpResponseStatus[size];
		}
	};

}
