/*
 * Deletes one location from the database through LocationPeer on a background thread. The context
 * is held only weakly, and a task cancelled before it runs deletes nothing.
 */
package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.peer.location.LocationPeer;

import java.lang.ref.WeakReference;

public class LocationDeleteDBTask extends AsyncTask<BaseLocation, Void, Void> {
    private WeakReference<Context> applicationContext;

    public LocationDeleteDBTask(Context context) {
        applicationContext = new WeakReference<>(context);
    }

    private void deleteLocation(BaseLocation location) {
        // The database provider is fetched with the application context, while the peer gets the
        // context passed in.
        DatabaseProvider provider = DatabaseProvider.getInstance(applicationContext.get().getApplicationContext());

        new LocationPeer(applicationContext.get(), provider).delete(location);
    }

    @Override
    protected Void doInBackground(BaseLocation... locations) {
        if (isCancelled()) {
            return null;
        }

        // Only the first argument is deleted; any further locations are ignored.
        deleteLocation(locations[0]);
        return null;
    }
}
