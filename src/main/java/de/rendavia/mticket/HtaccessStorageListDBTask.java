/*
 * Loads the htaccess storage entries stored for one URL on an AsyncTask background thread and
 * passes them to a callback on the main thread. The context is held only through a weak reference.
 * onPostExecute turns a null result into an empty list, so the callback never receives null, and
 * it is skipped entirely when the task was cancelled.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry;
import de.rendavia.mticket.peer.manifest.HtaccessStoragePeer;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HtaccessStorageListDBTask extends AsyncTask<Void, Void, List<SimpleHtaccessStorageEntry>> {

    private HtaccessStorageListLoadedCallback htaccessStorageListLoadedCallback;
    private WeakReference<Context> applicationContext;
    private URL url;

    public HtaccessStorageListDBTask(HtaccessStorageListLoadedCallback htaccessStorageListLoadedCallback, Context context, final URL url) {
        this.htaccessStorageListLoadedCallback = htaccessStorageListLoadedCallback;
        this.applicationContext = new WeakReference<>(context);
        this.url = url;
    }

    private List<SimpleHtaccessStorageEntry> getHtaccessStorageList(URL url) {
        // A fresh peer is built for each load from the DatabaseProvider instance of the
        // application context.
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(applicationContext.get().getApplicationContext());
        HtaccessStoragePeer htaccessStoragePeer = new HtaccessStoragePeer(applicationContext.get(),
                databaseProvider);

        return htaccessStoragePeer.getHtaccessStoreageEntries(url);
    }

    @Override
    protected List<SimpleHtaccessStorageEntry> doInBackground(Void... params) {
        // If the task is cancelled before it starts, the database is not queried.
        if (isCancelled()) {
            return new ArrayList<>();
        }

        return getHtaccessStorageList(url);
    }

    @Override
    protected void onPostExecute(List<SimpleHtaccessStorageEntry> storageList) {
        if (isCancelled()) {
            return;
        }

        // A null result from the peer becomes an empty list, so callers can iterate without a null
        // check.
        if (storageList == null) {
            htaccessStorageListLoadedCallback.onHtaccessStorageListLoaded(new ArrayList<SimpleHtaccessStorageEntry>());
        } else {
            htaccessStorageListLoadedCallback.onHtaccessStorageListLoaded(storageList);
        }
    }
}
