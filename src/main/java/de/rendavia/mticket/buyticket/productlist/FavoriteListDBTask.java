/*
 * Loads all favorites from the database on a background thread and hands them to the callback on
 * the UI thread. The callback receives an empty list instead of null, and it is not invoked for a
 * cancelled task.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.peer.product.FavoritePeer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Helper {@link AsyncTask} which obtains all favorites from the database.
 *
 * @see FavoritePeer
 */
public class FavoriteListDBTask extends AsyncTask<Void, Void, ArrayList<BaseFavorite>> {

    private FavoriteListLoadedCallback favoriteListLoadedCallback;
    /**
     * Held weakly so that the pending load does not keep the context alive.
     */
    private WeakReference<Context> applicationContext;

    public FavoriteListDBTask(FavoriteListLoadedCallback favoriteListLoadedCallback,
                              Context context) {
        this.favoriteListLoadedCallback = favoriteListLoadedCallback;
        this.applicationContext = new WeakReference<>(context);
    }

    @Override
    protected ArrayList<BaseFavorite> doInBackground(Void... strings) {
        if (isCancelled()) {
            // Returns an empty list rather than null when cancelled before querying.
            return new ArrayList<>();
        }

        return getFavorites();
    }

    @Override
    protected void onPostExecute(ArrayList<BaseFavorite> favorites) {
        // A cancelled load delivers nothing, so a superseded load does not overwrite the list.
        if (isCancelled()) {
            return;
        }

        // A null result from the peer becomes an empty list, which keeps the callback's argument
        // non-null.
        if (favorites == null) {
            favoriteListLoadedCallback.onFavoriteListLoaded(new ArrayList<>());
        } else {
            favoriteListLoadedCallback.onFavoriteListLoaded(favorites);
        }
    }

    /**
     * Obtain all favorites from the database.
     */
    private ArrayList<BaseFavorite> getFavorites() {
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(applicationContext.get().getApplicationContext());
        FavoritePeer favoritePeer = new FavoritePeer(databaseProvider);
        return favoritePeer.getFavorites();
    }

}
