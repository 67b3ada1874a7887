/*
 * Writes a new order for all favorites on a background thread, taking the list in the order it
 * should be stored, and then notifies listeners of favorite changes. Only the first list passed to
 * execute is used.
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
 * Helper {@link AsyncTask} which updates the order of all favorites in the database.
 *
 * @see FavoritePeer
 */
public class FavoriteListUpdateDBTask extends AsyncTask<ArrayList<BaseFavorite>, Void, Void> {
    /**
     * Held weakly so that the task does not keep the context alive.
     */
    private WeakReference<Context> applicationContext;

    public FavoriteListUpdateDBTask(Context context) {
        applicationContext = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(ArrayList<BaseFavorite>... favorites) {
        // If the task is cancelled before it starts, the order is not written at all.
        if (isCancelled()) {
            return null;
        }

        updateFavorites(favorites[0]);

        return null;
    }


    /**
     * Update all favorites with a new order.
     */
    private void updateFavorites(ArrayList<BaseFavorite> favorites) {
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(applicationContext.get().getApplicationContext());
        FavoritePeer favoritePeer = new FavoritePeer(databaseProvider);
        favoritePeer.updateOrder(favorites);
        FavoritePeer.notifyChanges(applicationContext.get());
    }
}
