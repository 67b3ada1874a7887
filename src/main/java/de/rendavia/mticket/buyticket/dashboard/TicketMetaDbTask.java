/*
 * Loads the ticket metadata for one purchase ID on a background thread and passes it straight to a
 * TicketMetaDbCallback on the main thread. It also tracks whether it is in flight: onPreExecute
 * sets the flag, and onPostExecute or onCancelled clears it.
 */
package de.rendavia.mticket.buyticket.dashboard;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;

import java.lang.ref.WeakReference;

public class TicketMetaDbTask extends AsyncTask<Void, Void, BaseTicketMeta> {

    private TicketMetaDbCallback ticketMetaDbCallback;
    private WeakReference<Context> applicationContext;
    private String purchaseId;
    /**
     * True from onPreExecute until the callback has returned or the task is cancelled; false
     * before execute is called.
     */
    private boolean isRunning;

    public TicketMetaDbTask(TicketMetaDbCallback ticketMetaDbCallback, Context applicationContext, @NonNull String purchaseId) {
        this.isRunning = false;
        this.ticketMetaDbCallback = ticketMetaDbCallback;
        this.applicationContext = new WeakReference<>(applicationContext);
        this.purchaseId = purchaseId;
    }

    private BaseTicketMeta getTicketById(@NonNull String purchaseId) {
        TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(DatabaseProvider.getInstance(applicationContext.get()));
        return ticketMetaPeer.getTicketById(purchaseId);
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask's default onCancelled(result) calls this method, so a cancelled run also
        // clears the flag.
        isRunning = false;
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
        super.onPreExecute();
    }

    @Override
    protected BaseTicketMeta doInBackground(Void... voids) {
        if (isCancelled()) {
            return null;
        }

        return getTicketById(purchaseId);
    }

    @Override
    protected void onPostExecute(BaseTicketMeta baseTicketMeta) {

        if (isCancelled()) {
            return;
        }

        ticketMetaDbCallback.onTicketMetaLoaded(baseTicketMeta);
        // The flag is cleared only after the callback, so isRunning() still reports true while the
        // callback executes.
        isRunning = false;
    }
}
