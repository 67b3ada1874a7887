/*
 * Deletes one favorite from the database on a background thread and then notifies listeners of
 * favorite changes through the favorite peer. The caller passes the favorite to execute, and only
 * the first argument is used.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.peer.product.FavoritePeer;

import java.lang.ref.WeakReference;

/**
 * Helper {@link AsyncTask} which removes one favorite from the database.
 *
 * @see FavoritePeer
 */
public class FavoriteDeleteDBTask extends AsyncTask<BaseFavorite, Void, Void> {
    /**
     * Held weakly so that a queued or running task does not keep the context alive.
     */
    private WeakReference<Context> applicationContext;

    public FavoriteDeleteDBTask(Context context) {
        applicationContext = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(BaseFavorite... favorites) {
        // A task cancelled before it starts skips the deletion entirely.
        if (isCancelled()) {
            return null;
        }

        deleteFavorite(favorites[0]);

        return null;
    }

    /**
     * Remove one favorite.
     */
    private void deleteFavorite(BaseFavorite favorite) {
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(applicationContext.get().getApplicationContext());
        FavoritePeer favoritePeer = new FavoritePeer(databaseProvider);
        favoritePeer.delete(favorite);
        FavoritePeer.notifyChanges(applicationContext.get());
    }

}
