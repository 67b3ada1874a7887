/*
 * Loads every stored server record through the local SQLite peer on a background thread and
 * delivers the list to a callback on the main thread. The callback gets an empty list instead of
 * null, and it is not called once the task is cancelled.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.peer.NextSqlitePeer;
import de.rendavia.mticket.peer.tconnect.TConnectServerPeer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TConnectServerDBTask extends AsyncTask<Void, Void, ArrayList<TConnectServer>> {

    /**
     * Held weakly so a pending task does not keep the context alive.
     */
    private WeakReference<Context> applicationContext;
    private TConnectServerLoadedCallback tConnectServerLoadedCallback;

    public TConnectServerDBTask(TConnectServerLoadedCallback tConnectServerLoadedCallback, Context applicationContext) {
        this.tConnectServerLoadedCallback = tConnectServerLoadedCallback;
        this.applicationContext = new WeakReference<>(applicationContext);
    }

    private ArrayList<TConnectServer> getTConnectServer() {
        NextSqlitePeer peer = new TConnectServerPeer(applicationContext.get());
        // The query result is copied into a new ArrayList to match the task's result type.
        return new ArrayList<>(peer.queryAll(null, true, null));
    }

    @Override
    protected ArrayList<TConnectServer> doInBackground(Void... params) {
        // A task cancelled before it runs skips the query and returns an empty list.
        if (isCancelled()) {
            return new ArrayList<>();
        } else {
            return getTConnectServer();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<TConnectServer> tConnectServers) {
        if (isCancelled()) {
            return;
        } else {
                if (tConnectServers == null) {
                    tConnectServerLoadedCallback.onTConnectServerLoaded(new ArrayList<TConnectServer>());
                } else {
                    tConnectServerLoadedCallback.onTConnectServerLoaded(tConnectServers);
                }
            }
    }
}
