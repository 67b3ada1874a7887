/*
 * Fetches the newest ticket metadata entries on a background thread, using a limit fixed at
 * construction, and passes them to a NewestTicketCallback on the main thread. onPostExecute
 * replaces a null list with an empty one and stays silent after cancellation.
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

public class NewestTicketsDbTask extends AsyncTask<Void, Void, List<BaseTicketMeta>> {

    private NewestTicketCallback newestTicketCallback;
    private WeakReference<Context> applicationContext;
    /**
     * Passed unchanged to the peer's query. For example, constructing the task with 3 calls
     * getNewestTickets(3) when the task runs.
     */
    private int limit;

    public NewestTicketsDbTask(NewestTicketCallback newestTicketCallback, Context applicationContext, int limit) {
        this.newestTicketCallback = newestTicketCallback;
        this.applicationContext = new WeakReference<>(applicationContext);
        this.limit = limit;
    }

    private List<BaseTicketMeta> getNewestTickets(int limit) {
        TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(DatabaseProvider.getInstance(applicationContext.get()));
        return ticketMetaPeer.getNewestTickets(limit);
    }

    @Override
    protected List<BaseTicketMeta> doInBackground(Void... voids) {
        if (isCancelled()) {
            // A task cancelled before the query returns an empty list without reading the
            // database.
            return new ArrayList<>();
        }

        return getNewestTickets(limit);
    }

    @Override
    protected void onPostExecute(List<BaseTicketMeta> baseTicketMetaList) {

        if (isCancelled()) {
            return;
        }

        if (baseTicketMetaList == null) {
            newestTicketCallback.onNewestTicketsLoaded(new ArrayList<>());

        } else {
            newestTicketCallback.onNewestTicketsLoaded(baseTicketMetaList);
        }
    }

}
