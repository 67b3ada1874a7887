/*
 * Stores one InvocationEvent in the database on an AsyncTask background thread and then trims the
 * stored invocation entries. Nothing is returned and no callback is made, so the caller cannot
 * observe completion. The context is kept only weakly, and a peer is created for each run.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.peer.invocation.InvocationEvent;
import de.rendavia.mticket.peer.invocation.InvocationPeer;

import java.lang.ref.WeakReference;

public class InsertInvocationDbTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> applicationContext;
    private InvocationEvent invocationEvent;

    public InsertInvocationDbTask(Context context, InvocationEvent invocationEvent) {
        this.applicationContext = new WeakReference<>(context);
        this.invocationEvent = invocationEvent;
    }

    private void insertInvocation(InvocationEvent invocationEvent) {
        InvocationPeer invocationPeer = new InvocationPeer(applicationContext.get(),
                DatabaseProvider.getInstance(applicationContext.get()));
        invocationPeer.insert(invocationEvent);
        // Runs after every insert, so the trimming is applied each time a new event is stored.
        invocationPeer.limitEntries();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A task cancelled before it starts skips both the insert and the trimming.
        if (isCancelled()) {
            return null;
        }
        insertInvocation(invocationEvent);

        return null;
    }
}
