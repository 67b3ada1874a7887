/*
 * Loads the stored location history on a background thread and hands it to a
 * LocationListLoadedCallback on the main thread, passing an empty list instead of null. The
 * context is held only through a weak reference. A cancelled task never reaches the callback.
 */
package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.peer.location.LocationPeer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LocationListDBTask extends AsyncTask<Void, Void, List<BaseLocation>> {

    private LocationListLoadedCallback locationListLoadedCallback;
    private WeakReference<Context> applicationContext;

    public LocationListDBTask(LocationListLoadedCallback locationListLoadedCallback, Context applicationContext) {
        this.locationListLoadedCallback = locationListLoadedCallback;
        this.applicationContext = new WeakReference<>(applicationContext);

    }

    @Override
    protected List<BaseLocation> doInBackground(Void... params) {
        // Skips the query when cancelled before it started; the result is discarded anyway.
        if (isCancelled()) {
            return new ArrayList<BaseLocation>();
        }

        return getLocations();
    }

    private List<BaseLocation> getLocations() {
        // The history is read through a LocationPeer built on the DatabaseProvider instance for
        // the application context.
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(applicationContext.get().getApplicationContext());
        LocationPeer locationPeer = new LocationPeer(applicationContext.get(), databaseProvider);
        return locationPeer.queryHistory();
    }

    @Override
    protected void onPostExecute(List<BaseLocation> baseLocations) {

        if (isCancelled()) {
            return;
        }

        // An empty list stands in for null so the callback always receives a list.
        if (baseLocations == null) {
            locationListLoadedCallback.onLocationListLoaded(new ArrayList<BaseLocation>());
        } else {
            locationListLoadedCallback.onLocationListLoaded(baseLocations);
        }
    }
}
