/*
 * Writes a list of locations to the local database on an AsyncTask background thread, with no
 * result and no callback to signal completion. The caller builds the task with a context and the
 * list, then executes it, and the location peer does the actual insert.
 */
package de.rendavia.mticket.buyticket.basecart;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.peer.location.LocationPeer;

import java.lang.ref.WeakReference;
import java.util.List;

public class InsertLocationDbTask extends AsyncTask<Void, Void, Void> {

    private List<BaseLocation> locations;
    private WeakReference<Context> applicationContext;

    public InsertLocationDbTask(Context applicationContext, List<BaseLocation> locations) {
        this.applicationContext = new WeakReference<>(applicationContext);
        this.locations = locations;
    }

    private void insertLocations(List<BaseLocation> locations) {
        new LocationPeer(applicationContext.get(), DatabaseProvider.getInstance(applicationContext.get()))
                .insertAll(locations);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A task cancelled before its background step starts skips the insert entirely.
        if (isCancelled()) {
            return null;
        }

        insertLocations(locations);

        return null;
    }

}
