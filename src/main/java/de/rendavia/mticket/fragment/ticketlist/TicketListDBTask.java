/*
 * Loads the ticket metadata for one list tab from the database off the main thread and hands it to
 * a callback on the main thread. doInBackground chooses the valid or expired query by tab id.
 * onPostExecute drops the result after cancellation and turns null into an empty list.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TicketListDBTask extends AsyncTask<Void, Void, List<BaseTicketMeta>> {

  /**
   * Held weakly so a pending task does not keep the context alive.
   */
  private WeakReference<Context> applicationContext;
  private TicketListLoadedCallback ticketListLoadedCallback;
  private TicketListTabId tabId;

  public TicketListDBTask(TicketListLoadedCallback ticketListLoadedCallback, Context applicationContext, TicketListTabId tabId) {
    this.ticketListLoadedCallback = ticketListLoadedCallback;
    this.applicationContext = new WeakReference<>(applicationContext);
    this.tabId = tabId;
  }

  private List<BaseTicketMeta> getTickets(TicketListTabId tabId) {
    List<BaseTicketMeta> ticketMetaList;
    DatabaseProvider dbProvider = DatabaseProvider.getInstance(applicationContext.get().getApplicationContext());
    TicketMetaPeer ticketMetaPeer = new TicketMetaPeer(dbProvider);

    // Only VALID and EXPIRED are handled; any other tab id throws on the background thread.
    switch(tabId) {
      case VALID:
        ticketMetaList = ticketMetaPeer.getUnexpiredTickets();
        break;

      case EXPIRED:
        ticketMetaList = ticketMetaPeer.getExpiredTickets();
        break;

      default:
        throw new IllegalStateException("tabId == " + tabId);
    }

    return ticketMetaList;
  }

  @Override
  protected List<BaseTicketMeta> doInBackground(Void... voids) {
    // A task cancelled before it starts returns an empty list without touching the database.
    if (isCancelled()) {
      return new ArrayList<>();
    }
    return getTickets(tabId);
  }

  @Override
  protected void onPostExecute(List<BaseTicketMeta> baseTicketMetas) {
    // A task cancelled during the query still completes it, but the callback is not called.
    if (isCancelled()) {
      return;
    }
    // Because null becomes an empty list, the callback always receives a non-null list.
    if (baseTicketMetas == null) {
      ticketListLoadedCallback.onTicketListLoaded(new ArrayList<>());
    } else {
      ticketListLoadedCallback.onTicketListLoaded(baseTicketMetas);
    }
  }
}
