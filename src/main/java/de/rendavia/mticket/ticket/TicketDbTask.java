/*
 * Loads one ticket by purchase id on a background thread through TicketPeer and hands it to a
 * callback on the main thread. The isRunning flag is set in onPreExecute and cleared on cancel or
 * after delivery, which lets callers avoid starting a duplicate load. The context is held only
 * weakly.
 */
package de.rendavia.mticket.ticket;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicket;
import de.rendavia.mticket.peer.ticket.TicketPeer;

import java.lang.ref.WeakReference;

public class TicketDbTask extends AsyncTask<Void, Void, BaseTicket> {

    private TicketDbCallback ticketDbCallback;
    private WeakReference<Context> applicationContext;
    private String purchaseId;
    private boolean isRunning = false;

    public TicketDbTask(TicketDbCallback ticketDbCallback, Context applicationContext, @NonNull String purchaseId) {
        this.ticketDbCallback = ticketDbCallback;
        this.applicationContext = new WeakReference<>(applicationContext);
        this.purchaseId = purchaseId;
    }

    private BaseTicket getTicketById(@NonNull String purchaseId) {
        return new TicketPeer(DatabaseProvider.getInstance(applicationContext.get())).getTicketById(purchaseId);
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onCancelled() {
        isRunning = false;
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
        super.onPreExecute();
    }

    @Override
    protected BaseTicket doInBackground(Void... params) {
        if (isCancelled()) {
            return null;
        }
        return getTicketById(purchaseId);
    }

    @Override
    protected void onPostExecute(BaseTicket resultTicket) {
        // A cancelled task delivers nothing to the callback.
        if (isCancelled()) {
            return;
        }

        ticketDbCallback.onTicketLoaded(resultTicket);
        // Cleared after the callback, so isRunning still reads true inside onTicketLoaded.
        isRunning = false;
    }
}
