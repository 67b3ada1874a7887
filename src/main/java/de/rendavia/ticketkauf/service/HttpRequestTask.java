/*
 * Runs one BaseHttpRequest off the main thread as an AsyncTask and hands its outcome to a
 * RequestListener on the main thread. doInBackground executes the first request and wraps its data
 * and response, or any Exception or OutOfMemoryError, in a RequestResult. onPostExecute then
 * routes AuthRequiredException failures to onAuthRequired and everything else to onRequestResult.
 * Calling cancel() may interrupt the running request and suppresses both callbacks.
 */
package de.rendavia.ticketkauf.service;

import android.os.AsyncTask;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import de.rendavia.mticket.Cancelable;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.BaseHttpResponse;

import java.util.Objects;

public class HttpRequestTask<T> extends AsyncTask<BaseHttpRequest<T>, Void, RequestResult<T>>
		implements Cancelable
{

	public interface RequestListener<T>
	{

		/**
		 * Called when the request is finished.
		 *
		 * @param result The request result
		 */
		@MainThread
		void onRequestResult(RequestResult<T> result);

		/**
		 * Called when the request failed because authentication is required.
		 */
		@MainThread
		void onAuthRequired();

	}

	/**
	 * The request listener
	 */
	private final RequestListener<T> listener;

	public HttpRequestTask(RequestListener<T> listener)
	{
		Objects.requireNonNull(listener, "listener == null");

		this.listener = listener;
	}

	@Override
	public void cancel()
	{
		this.cancel(true);
	}

	@Override
	@Nullable
	protected RequestResult<T> doInBackground(BaseHttpRequest<T>... requests)
	{
		// Only the first request is run, so execute must be given at least one.
		BaseHttpRequest<T> request = requests[0];
		RequestResult<T> requestResult = null;
		try
		{
			T requestData = request.execute();
			// A cancelled task leaves the result null, which onPostExecute ignores.
			if (!this.isCancelled())
			{
				requestResult = new RequestResult<T>(requestData, request.getResponse());
			}
			else
			{
				/*
				 * If the task has been cancelled, the response from the request
				 * is no longer of interest.
				 */
				request.cancel();
			}
		}
		catch (Exception e)
		{
			// Failures become a result with null data, so listeners see the error through the
			// response status.
			requestResult = new RequestResult<T>(null, new BaseHttpResponse(e));
			LogCat.stackTrace("HttpRequestTask", e.getClass().getSimpleName() + ": " + e.getMessage(),
					e);
		}
		catch (OutOfMemoryError e)
		{
			requestResult = new RequestResult<T>(null, new BaseHttpResponse(e));
			LogCat.stackTrace("HttpRequestTask", e);
		}
		return requestResult;
	}

	@Override
	protected void onPostExecute(RequestResult<T> result)
	{
		if (!this.isCancelled() && result != null)
		{
			if (result.getResponse().getHttpResponseStatus()
					.getException() instanceof AuthRequiredException)
			{
				this.listener.onAuthRequired();
			}
			else
			{
				this.listener.onRequestResult(result);
			}
		}
	}
}
