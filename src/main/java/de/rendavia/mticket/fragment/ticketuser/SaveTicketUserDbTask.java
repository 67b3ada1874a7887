/*
 * Inserts one ticket user into the database on a background thread through TicketUserPeer and
 * writes the new row id back into that same object. It then passes the object to the Callback on
 * the main thread. The context is held only through a weak reference, and the peer is created from
 * it when the insert runs.
 */
package de.rendavia.mticket.fragment.ticketuser;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticketuser.TicketUser;
import de.rendavia.mticket.peer.ticketuser.TicketUserPeer;

import java.lang.ref.WeakReference;

public class SaveTicketUserDbTask extends AsyncTask<Void, Void, TicketUser>
{
    private WeakReference<Context> applicationContext;
    private TicketUser ticketUser;
    private Callback callback;

    public SaveTicketUserDbTask(Context applicationContext, TicketUser ticketUser, Callback callback)
    {
        this.applicationContext = new WeakReference<>(applicationContext);
        this.ticketUser = ticketUser;
        this.callback = callback;
    }

    private TicketUser saveTicketUser(TicketUser ticketUser)
    {
        TicketUserPeer peer = new TicketUserPeer(applicationContext.get(),
                DatabaseProvider.getInstance(applicationContext.get()));
        long objId = peer.insert(ticketUser);
        // The id is set on the instance that was passed in, so the caller's object and the
        // callback argument are the same object and both carry the row id.
        ticketUser.setId(objId);

        return ticketUser;
    }

    @Override
    protected TicketUser doInBackground(Void... voids)
    {
        // If the task was cancelled before it started working, nothing is inserted; AsyncTask then
        // calls onCancelled instead of onPostExecute, so the callback is not reached.
        if (isCancelled())
        {
            return null;
        }

        return saveTicketUser(ticketUser);
    }

    @Override
    protected void onPostExecute(TicketUser ticketUser)
    {
        super.onPostExecute(ticketUser);
        callback.onTicketUserSaved(ticketUser);
    }

    interface Callback
    {
        void onTicketUserSaved(TicketUser ticketUser);
    }
}
