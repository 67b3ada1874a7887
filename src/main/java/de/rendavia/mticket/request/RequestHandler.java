package de.rendavia.mticket.request;

import android.os.AsyncTask;

import androidx.annotation.MainThread;

import de.rendavia.mticket.Cancelable;
import de.rendavia.ticketkauf.helper.AuthenticationErrorListener;
import de.rendavia.ticketkauf.service.HttpRequestTask;

import java.net.HttpURLConnection;

/**
 * Implements common request handling, such as
 * request result validation and re-authentication.
 */
public abstract class RequestHandler<T> implements HttpRequestTask.RequestListener<T>, Cancelable {

    /**
     * Runs one request on an HttpRequestTask and routes the result to the success, error or auth
     * callbacks. An instance runs at most one request at a time, and once cancelled it cannot run
     * again.
     */
    private static final String TAG = RequestHandler.class.getSimpleName();

    // callbacks
    protected RequestResultSuccessCallback<T> mRequestResultSuccessCallback = null;
    private RequestResultErrorCallback mRequestResultErrorCallback = null;

    // states
    private boolean mCancelled = false;

    private final AuthenticationErrorListener mAuthWrongListener;

    private HttpRequestTask<T> mTask;

    public RequestHandler(AuthenticationErrorListener authErrorListener) {
        this(authErrorListener, null);
    }

    public RequestHandler(RequestResultErrorCallback requestResultErrorCallback) {
        this(null, requestResultErrorCallback);
    }

    public RequestHandler(AuthenticationErrorListener authErrorListener, RequestResultErrorCallback requestResultErrorCallback) {
        mAuthWrongListener = authErrorListener;
        mRequestResultErrorCallback = requestResultErrorCallback;
    }

    public RequestHandler(AuthenticationErrorListener authErrorListener, RequestResultSuccessCallback<T> requestResultSuccessCallback, RequestResultErrorCallback requestResultErrorCallback) {
        mAuthWrongListener = authErrorListener;
        mRequestResultSuccessCallback = requestResultSuccessCallback;
        mRequestResultErrorCallback = requestResultErrorCallback;
    }

    @Override
    @MainThread
    public final void onRequestResult(de.rendavia.ticketkauf.service.RequestResult<T> responseResult) {
        // Results arriving after cancel() are dropped, so no callbacks fire.
        if (mCancelled)
            return;

        // we no longer need this
        mTask = null;

        doCleanup();
        handleResult(responseResult);
    }

    @Override
    @MainThread
    public final void onAuthRequired() {
        if (mCancelled)
            return;

        mTask = null;

        doCleanup();
        doAuth();
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void cancel() {
        // Set even when no task is running; execute() then refuses to start.
        mCancelled = true;

        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;

            // Cleanup runs only when a task was actually interrupted, so it never runs twice for
            // one request.
            doCleanup();
        }
    }

    /**
     * Starts asynchronously executing the request.
     */
    public RequestHandler<T> execute(BaseHttpRequest<T> request) {
        // The pending task is checked first, so cancel() followed by execute() fails with "Task is
        // cancelled".
        if (mTask != null) {
            throw new IllegalStateException("A request is already running");
        }

        if (mCancelled) {
            throw new IllegalStateException("Task is cancelled");
        }

        HttpRequestTask<T> task = new HttpRequestTask<T>(this);
        task.execute(request);
        mTask = task;
        return this;
    }

    public HttpRequestTask<T> getTask() {
        return mTask;
    }

    /**
     * Handles the request result.
     * <p>
     * Calls {@link #handleResponse(Object)} with the parsed result object if the
     * HTTP status code is 200 and a result exists, or with null if the status code is 204.
     */
    @MainThread
    private void handleResult(de.rendavia.ticketkauf.service.RequestResult<T> result) {
        if (handleResponseStatus(result.getResponse())) {
            if (result.getData() != null) {
                handleResponse(result.getData());
            } else {
                // A 200 without a parsed object counts as a failure; onRequestFailed runs and the
                // error callback gets status -1.
                onRequestFailed(result);

                if (mRequestResultErrorCallback != null) {
                    mRequestResultErrorCallback.onError(new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR));
                }
            }
        } else if (result.getResponse().getHttpResponseStatus().getStatusCode() == HttpURLConnection.HTTP_NO_CONTENT) {
            // A 204 calls handleResponse with null, so subclasses must accept null.
            handleResponse(null);
        } else {
            onRequestFailed(result);
        }
    }

    /**
     * Handles the response status code. Any status other than 200 and 204
     * is passed to {@link #handleHttpError(BaseHttpResponse)}.
     *
     * @return true, if the result was valid, otherwise false.
     */
    @MainThread
    private boolean handleResponseStatus(BaseHttpResponse response) {
        int statusCode = response.getHttpResponseStatus().getStatusCode();
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK:
                // request succeeded
                return true;

            case HttpURLConnection.HTTP_NO_CONTENT:
                // will be handled by handleResult()
                return false;

            default:
                // http error
                handleHttpError(response);
                return false;
        }
    }

    /**
     * called if the response status of the request result is a HTTP status error.
     * by default notifies the auth listener on 401, otherwise calls the error callback, if one has been set
     */
    @MainThread
    protected void handleHttpError(BaseHttpResponse response) {

        // A 401 goes only to the auth listener when one is set, and the error callback is then
        // skipped. Without a listener the 401 goes to the error callback.
        if (mAuthWrongListener != null && response.getHttpResponseStatus().getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            mAuthWrongListener.onUserAuthentificationWrong();

        } else if (mRequestResultErrorCallback != null) {
            mRequestResultErrorCallback.onError(response.getHttpResponseStatus());
        }
    }

    /**
     * called if the request has not been successful.
     * does nothing by default
     */
    @MainThread
    protected void onRequestFailed(de.rendavia.ticketkauf.service.RequestResult<T> result) {

    }

    /**
     * indicates that all RequestHandling(= authentication + retrying request etc.)
     * has been finished and the result can be processed.
     */
    @MainThread
    protected abstract void handleResponse(T response);

    @MainThread
    protected void doAuth() {
    }

    @MainThread
    protected void doCleanup() {

    }

    public boolean isRunning() {
        if (mTask == null) {
            return false;
        }
        // A task that has finished but was never cleared counts as not running.
        return mTask.getStatus() != AsyncTask.Status.FINISHED;
    }

}
