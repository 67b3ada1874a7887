/*
 * Background job that uploads stored log messages to the server and keeps the local store in step
 * with the outcome. start enqueues the work, and onHandleWork opens the peer, sends the stored
 * messages in batches and then purges with MAX_ERRORCOUNT. Each batch passes through
 * executeRequest into handleResponse. Success deletes the messages, maintenance leaves them, and
 * any other status raises their error count and sets a retry date.
 */
package de.rendavia.mticket.services.log;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import de.rendavia.mticket.common.DeviceUtils;
import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.model.log.LogResponse;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.log.LogRequest;

import java.io.IOException;
import java.util.List;

public class LogService extends JobIntentService {

    private static final String TAG = "LogService";
    private static final int MAX_ERRORCOUNT = 3;
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms, which fits in an int, and raiseErrorCount adds it to the
     * current time in milliseconds.
     */
    private static final int RETRY_DELAY = 3 * 60 * 60 * 1000; // 3 hours
    private static final int JOB_ID = 106;
    private static final int LOGS_PER_REQUEST_DEFAULT = 10;
    private static final int LOGS_PER_REQUEST_ERROR = 1;
    /**
     * Assigned in onHandleWork; handleResponse and raiseErrorCount dereference it, so
     * executeRequest may only run after onHandleWork has set it.
     */
    private LogMessagePeer mPeer;

    private void handleResponse(LogResponse response) {
        LogCat.v(TAG, "handleResponse");
        // A null response means the request threw. The messages are then neither deleted nor
        // counted, and they stay stored unchanged for a later run.
        if (response == null || response.getStatus() == null) {
            return;
        }
        LogCat.v(TAG, "handleResponse "+response.getStatus());
        switch (response.getStatus().getStatusCode()) {
            case HttpResponseStatus.OK:
                // handle success
                mPeer.delete(response.getLogMessages());
                break;
            case HttpResponseStatus.SYSTEM_MAINTENANCE:
                // do nothing, repeat later
                break;
            default:
                // if any error occurs, raise errorcount + set retrydate

                raiseErrorCount(response.getLogMessages());
                break;
        }
    }


    /**
     * helper-method that raises errorcount and sets the retrydate
     * @param error the log messages whose sending failed
     */
    private void raiseErrorCount(List<LogMessage> error) {
        LogCat.v(TAG, "raiseErrorCount");
        // calculate retrydate
        long retrydate = System.currentTimeMillis() + RETRY_DELAY;
        // set retrydate + raise errorcount
        for (LogMessage lm : error) {
            // Every message in one failed response gets the same retry date and its count raised
            // by one, for example from 0 to 1.
            lm.setErrorcount(lm.getErrorcount() + 1);
            lm.setRetrydate(retrydate);
        }
        // save everything back to db
        mPeer.save(error);
    }

    /**
     * Helps to start service correctly.
     */
    public static void start(Context context) {

        LogCat.v(TAG, "LogService starting now");
        final Intent serviceIntent = new Intent(context, LogService.class);
        JobIntentService.enqueueWork(context, LogService.class, JOB_ID, serviceIntent);
    }

    public void executeRequest(LogRequest request) {
        LogResponse response = null;
        try {
            response = request.execute();
        } catch (HttpResponseStatusException e) {
            LogCat.stackTrace(TAG, e);
        } catch (InvalidSignatureException e) {
            LogCat.stackTrace(TAG, e);
        } catch (IOException e) {
            LogCat.stackTrace(TAG, e);
        } catch (AuthRequiredException e) {
            LogCat.stackTrace(TAG, e);
        }

        // Each of the four caught exceptions leaves response null, so a failed call ends in
        // handleResponse's early return.
        handleResponse(response);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        LogCat.v(TAG, "onHandleWork()");
        // When offline, the job returns before touching the database and sends nothing.
        if (!DeviceUtils.isConnectedToInternet(this)) {
            return;
        }

        TickeosLibraryInternal.init(this);

        mPeer = new LogMessagePeer(DatabaseProvider.getInstance(this));

        // the logs to send
        LogRequest request;
        // Messages from getLogMessages are chopped with a chunk size of 10, and each chunk becomes
        // one request.
        List<List<LogMessage>> requestLogList = ListUtils.chopList(mPeer.getLogMessages(), LOGS_PER_REQUEST_DEFAULT);
        for (List<LogMessage> logChunk : requestLogList) {
            request = LogRequest.create(this, logChunk);
            executeRequest(request);
        }

        // the logs with errors
        requestLogList = ListUtils.chopList(mPeer.getLogMessagesWithErrorcount(), LOGS_PER_REQUEST_ERROR);
        // Messages with an error count go one per request, so a failed response raises only that
        // message's count. Messages whose count reached MAX_ERRORCOUNT are then deleted.
        for (List<LogMessage> logChunk : requestLogList) {
            request = LogRequest.create(this, logChunk);
            executeRequest(request);
        }
        // delete unsendable logs
        mPeer.deleteLogMessages(MAX_ERRORCOUNT);

    }
}
