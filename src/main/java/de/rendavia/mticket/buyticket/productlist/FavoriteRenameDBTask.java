/*
 * Saves one favorite whose name was already changed in memory back to the database on a background
 * thread, then notifies listeners of favorite changes. The task sets no name itself; it stores
 * whatever the object holds.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.AsyncTask;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.peer.product.FavoritePeer;

import java.lang.ref.WeakReference;

/**
 * Helper {@link AsyncTask} which renames one favorite in the database.
 *
 * @see FavoritePeer
 */
public class FavoriteRenameDBTask extends AsyncTask<BaseFavorite, Void, Void> {
    /**
     * Held weakly so that the task does not keep the context alive.
     */
    private WeakReference<Context> applicationContext;

    public FavoriteRenameDBTask(Context context) {
        applicationContext = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(BaseFavorite... favorites) {
        // A cancelled task skips the update, which leaves the old name stored.
        if (isCancelled()) {
            return null;
        }

        renameFavorite(favorites[0]);

        return null;
    }

    /**
     * Stores the given favorite with its changed name in the database.
     */
    private void renameFavorite(BaseFavorite favorite) {
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(applicationContext.get().getApplicationContext());
        FavoritePeer favoritePeer = new FavoritePeer(databaseProvider);
        favoritePeer.update(favorite);
        FavoritePeer.notifyChanges(applicationContext.get());
    }

}
