package de.rendavia.mticket.peer.ticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;

import java.lang.ref.WeakReference;

/**
 * Updates a given TicketMeta in the database in an AsyncTask that is not executed on the
 * UI thread. After the database call is done the result is passed to the callback.
 */
public class TicketMetaUpdateDBTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The callback is held strongly until the task is done, and is called on the main thread after
     * the update.
     */
    private TicketMetaUpdateDbCallback ticketMetaUpdateDbCallback;

    /**
     * Only a weak reference to the context is kept, so the running task does not keep it alive.
     */
    private WeakReference<Context> applicationContext;

    private BaseTicketMeta ticketMeta;

    /**
     * Constructor
     *
     * @param ticketMetaUpdateDbCallback Callback for notifying the caller that the database update is complete
     * @param ticketMeta TicketMeta to be updated in the database
     */
    public TicketMetaUpdateDBTask(TicketMetaUpdateDbCallback ticketMetaUpdateDbCallback, Context context, BaseTicketMeta ticketMeta) {
        this.ticketMetaUpdateDbCallback = ticketMetaUpdateDbCallback;
        applicationContext = new WeakReference<>(context);
        this.ticketMeta = ticketMeta;
    }

    private Boolean updateTicketMeta(BaseTicketMeta ticketMeta) {
        // If the context has already been collected, a null context is passed on here.
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(applicationContext.get());
        TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(databaseProvider);

        int updated = ticketMetaPeer.update(ticketMeta);

        // Success means exactly one row changed. Zero rows, or more than one, count as failure.
        if (updated == 1) {
            return true;
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A task cancelled before it starts skips the database write.
        if (isCancelled()) {
            return false;
        }

        return updateTicketMeta(ticketMeta);
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        // After cancellation the callback is never invoked, even if the update has already run.
        if (isCancelled()) {
            return;
        }

        ticketMetaUpdateDbCallback.onTicketMetaUpdated(updated);
    }
}
