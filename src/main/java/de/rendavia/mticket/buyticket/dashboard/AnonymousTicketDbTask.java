/*
 * Asks the ticket metadata store on a background thread whether any anonymous tickets exist, and
 * reports the answer to a callback on the main thread. doInBackground produces the boolean, and
 * onPostExecute hands it over unless the task was cancelled.
 */
package de.rendavia.mticket.buyticket.dashboard;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;

import java.lang.ref.WeakReference;

public class AnonymousTicketDbTask extends AsyncTask<Void, Void, Boolean> {

    private AnonymousTicketCallback anonymousTicketCallback;
    private WeakReference<Context> applicationContext;

    public AnonymousTicketDbTask(AnonymousTicketCallback anonymousTicketCallback, Context applicationContext) {
        this.anonymousTicketCallback = anonymousTicketCallback;
        this.applicationContext = new WeakReference<>(applicationContext);
    }

    private boolean hasAnonymousTickets() {
        TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(DatabaseProvider.getInstance(applicationContext.get()));
        return ticketMetaPeer.hasAnonymousTickets();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (isCancelled()) {
            // Cancellation before the query yields false without touching the database.
            return false;
        }

        return hasAnonymousTickets();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (isCancelled()) {
            return;
        }

        // A null result is reported as false, so the callback always receives a definite answer.
        if (aBoolean == null) {
            anonymousTicketCallback.onHasAnonymousTickets(false);
        } else {
            anonymousTicketCallback.onHasAnonymousTickets(aBoolean);
        }
    }
}
