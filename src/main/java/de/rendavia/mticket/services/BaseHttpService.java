/*
 * Base for background work services that run one HTTP task per enqueued intent and report the
 * outcome to a ResultReceiver carried in the intent extras. onHandleWork calls the subclass's
 * handleIntent and then its sendSuccessResult. Any exception becomes an error bundle sent with
 * RESULT_ERROR, holding the service name, an HttpResponseStatus and, for exceptions other than
 * HTTP status failures, the exception itself. Backends and the database provider are set up in
 * onCreate, and the provider is closed after every work item and again on destroy.
 * BaseResultReceiver reads the same bundle keys on the receiving side.
 */
package de.rendavia.mticket.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * A Service to run HttpCall in a separate Thread.
 */
public abstract class BaseHttpService extends JobIntentService {
    private static final String TAG = "BaseHttpService";
    public static final String SERVICE_NAME = "service_name";
    public static final String EXCEPTION = "exception";
    public static final String HTTP_RESPONSE_STATUS = "http_response_status";
    /**
     * The progress result code.
     */
    public static final int RESULT_PROGRESS = 0;
    /**
     * The successfully result code.
     */
    public static final int RESULT_OK = 1;
    /**
     * The error result code.
     */
    public static final int RESULT_ERROR = -1;
    /**
     * Extras key of the receiver object that receives the results.
     */
    protected static final String RESULT_RECEIVER = "result_receiver";

    // Instance of the database provider
    protected DatabaseProvider mDatabaseProvider;

    /**
     * The receiver object, that receives the results.
     */
    private ResultReceiver mResultReceiver;

    /**
     * Compares the class name of every running service reported by ActivityManager exactly, so
     * serviceClass must be the fully qualified class name; an empty list gives false.
     */
    protected static boolean isRunning(Context context, String serviceClass) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        if (services.isEmpty()) {
            return false;
        }
        for (int i = 0; i < services.size(); ++i) {
            if (services.get(i).service.getClassName().equals(serviceClass)) {
                return true;
            }
        }

        return false;
    }

    public static void start(Context context, Class clazz, int jobId, Intent intent) {
        // Hands the intent to JobIntentService, which requires the same jobId for every enqueue of
        // a given service class.
        enqueueWork(context, clazz, jobId, intent);
    }

    protected Bundle doInCaseofException(Exception e, Bundle serviceResultData) {
        // A null exception leaves the bundle unchanged; the same bundle is returned, not a copy.
        if (e != null) {
            serviceResultData.putSerializable(EXCEPTION, e);
        }
        return serviceResultData;
    }

    /**
     * extract the receiver from callback
     */
    protected ResultReceiver getReceiver(Intent intent) {
        // The cached receiver is kept only when intent is null; for a non-null intent the result
        // is null unless its extras hold one.
        ResultReceiver receiver = mResultReceiver;
        try {
            if (intent != null) {
                receiver = null;
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The class loader is set before reading so the unparcelled receiver class can
                    // be resolved; any failure here is logged and leaves receiver null.
                    extras.setClassLoader(
                            Thread.currentThread().getContextClassLoader());
                    receiver = (ResultReceiver) extras.get(RESULT_RECEIVER);
                }
            }
        } catch (Exception e) {
            logServiceError(e);
        }
        // Cached so that a later call with a null intent returns the same receiver.
        mResultReceiver = receiver;
        return receiver;
    }

    /**
     * Handles a service HttpCall intent and return the result via the ResultReceiver. Results
     * are packed in a Bundle.
     *
     * @param intent Intent that has sent the request.
     * @see #sendSuccessResult(Intent)
     * @see #sendResult(Intent, int, Bundle)
     */
    protected abstract void handleIntent(Intent intent) throws AuthRequiredException,
            HttpResponseStatusException, InvalidSignatureException, IOException;

    protected Bundle getServiceResultBundle() {
        Bundle bundle = new Bundle();
        // Every result bundle starts with the service name, so receivers can tell which service
        // answered.
        bundle.putString(SERVICE_NAME, getServiceName());
        return bundle;
    }

    protected abstract String getServiceName();

    @Override
    public void onCreate() {
        super.onCreate();
        // Backends must be ready before any work runs, because the request factories read URLs
        // from the active backend.
        BackendManager.initBackends(getApplicationContext());
        mDatabaseProvider = DatabaseProvider.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        mDatabaseProvider.close();
        super.onDestroy();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Built before handleIntent so the error branches can add to it; the success path leaves
        // sending to sendSuccessResult.
        Bundle resultData = getServiceResultBundle();
        try {
            handleIntent(intent);
            sendSuccessResult(intent);
        } catch (HttpResponseStatusException e) {
            // HTTP status failures send the status and service name but not the exception; a null
            // status is sent without any HTTP_RESPONSE_STATUS entry.
            HttpResponseStatus httpResponseStatus = e.getHttpResponseStatus();
            if (httpResponseStatus != null) {
                resultData.putParcelable(BaseHttpService.HTTP_RESPONSE_STATUS,
                        httpResponseStatus);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("StatusCode: ").append(httpResponseStatus.getStatusCode());
                stringBuilder.append("StatusCodeMessage:")
                        .append(httpResponseStatus.getStatusCodeMessage());
                stringBuilder.append("ServerMessage: ")
                        .append(httpResponseStatus.getServerMessage());
                logServiceError("StatusCode " + httpResponseStatus.getStatusCode(),
                        stringBuilder.toString());
            }
            sendResult(getReceiver(intent), BaseHttpService.RESULT_ERROR, resultData);
        } catch (Exception e) {
            // Any other exception, including AuthRequiredException, is wrapped so the receiver
            // still gets an HttpResponseStatus, plus the exception under EXCEPTION.
            BaseHttpResponse baseHttpResponse = new BaseHttpResponse(e);
            resultData.putParcelable(HTTP_RESPONSE_STATUS, baseHttpResponse.getHttpResponseStatus());
            resultData = doInCaseofException(e, resultData);
            LogCat.stackTrace(TAG, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            logServiceError(e);
            sendResult(getReceiver(intent), BaseHttpService.RESULT_ERROR, resultData);
        } finally {
            // Runs after success and after both error paths, so the database is closed once each
            // work item ends.
            mDatabaseProvider.close();
        }
    }

    private void logServiceError(Exception e) {
        // Authentication failures are skipped here; onHandleWork has already written their stack
        // trace through LogCat.stackTrace.
        if (e instanceof AuthRequiredException) {
            return;
        }

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        StringBuilder message = new StringBuilder();
        message.append("").append("Exception: ");
        message.append(sw.toString());
        LogCat.e(e.getClass().getSimpleName() + ": " + e.getMessage(),
                message.toString());
    }

    private void logServiceError(String message, String statusDetails) {
        StringBuilder s = new StringBuilder();
        s.append(message).append("\n").append(statusDetails);
        LogCat.e(TAG, s.toString());
    }

    /**
     * Sends the result after the intent has been handled successfully.
     */
    protected abstract void sendSuccessResult(Intent intent);

    protected void sendResult(Intent intent, int resultCode, Bundle resultData) {
        // Resolves the receiver from the intent extras, which also replaces the cached receiver.
        sendResult(getReceiver(intent), resultCode, resultData);
    }

    /**
     * Send a progress, success or error result to the ResultReceiver.
     *
     * @param receiver   the receiver
     * @param resultCode The result code.
     * @param resultData The data to send.
     */
    protected void sendResult(ResultReceiver receiver, int resultCode, Bundle resultData) {
        // Without a receiver the result is dropped and nothing is sent.
        if (receiver != null) {
            receiver.send(resultCode, resultData);
        }
    }
}
