/*
 * Writes a single, already-built LogMessage to the database through LogMessagePeer on an AsyncTask
 * background thread, so the caller does not wait for the write. Each instance is started once with
 * execute.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.log.LogMessage;
import de.rendavia.mticket.peer.LogMessagePeer;

import java.lang.ref.WeakReference;

public class LogMessageDbTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Held weakly so that a pending task does not keep the context from being garbage-collected.
     */
    private WeakReference<Context> applicationContext;
    private LogMessage logMsg;

    public LogMessageDbTask(Context applicationContext, @NonNull LogMessage logMsg)
    {
        this.applicationContext = new WeakReference<>(applicationContext);
        this.logMsg = logMsg;
    }

    private Void saveLogMessage(@NonNull LogMessage logMsg)
    {
        LogMessagePeer logMessagePeer = new LogMessagePeer(DatabaseProvider.getInstance(applicationContext.get()));

        logMessagePeer.save(logMsg);

        return null;
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        // Skips the save when this task was cancelled before it started. Once the save has begun,
        // it is not interrupted.
        if (isCancelled()) {
            return null;
        }

        return saveLogMessage(logMsg);
    }
}
