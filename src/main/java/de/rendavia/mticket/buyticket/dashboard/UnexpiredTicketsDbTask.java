/*
 * Loads the unexpired ticket metadata entries on a background thread and passes them to an
 * UnexpiredTicketsCallback on the main thread. The peer decides which tickets count as unexpired;
 * this task only runs the query off the main thread and adapts its result.
 */
package de.rendavia.mticket.buyticket.dashboard;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UnexpiredTicketsDbTask extends AsyncTask<Void, Void, List<BaseTicketMeta>> {

    private UnexpiredTicketsCallback unexpiredTicketsCallback;
    private WeakReference<Context> applicationContext;

    public UnexpiredTicketsDbTask(UnexpiredTicketsCallback unexpiredTicketsCallback, Context applicationContext) {
        this.unexpiredTicketsCallback = unexpiredTicketsCallback;
        this.applicationContext = new WeakReference<>(applicationContext);
    }

    private List<BaseTicketMeta> getUnexpiredTickets() {
        TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(DatabaseProvider.getInstance(applicationContext.get()));
        return ticketMetaPeer.getUnexpiredTickets();
    }

    @Override
    protected List<BaseTicketMeta> doInBackground(Void... voids) {
        if (isCancelled()) {
            // If cancelled before the query, the background step returns an empty list without
            // opening a peer.
            return new ArrayList<>();
        }

        return getUnexpiredTickets();
    }

    @Override
    protected void onPostExecute(List<BaseTicketMeta> baseTicketMetaList) {

        if (isCancelled()) {
            return;
        }

        // A null result is turned into an empty list, so the callback never receives null.
        if (baseTicketMetaList == null) {
            unexpiredTicketsCallback.onUnexpiredTicketsLoaded(new ArrayList<>());

        } else {
            unexpiredTicketsCallback.onUnexpiredTicketsLoaded(baseTicketMetaList);
        }
    }
}
