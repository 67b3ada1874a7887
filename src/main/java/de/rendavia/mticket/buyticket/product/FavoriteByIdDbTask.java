/*
 * Loads one favorite by its database id on a background thread and passes the result to a callback
 * on the main thread. A task cancelled before it runs skips the database lookup, and a cancelled
 * task never reaches the callback.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.peer.product.FavoritePeer;

import java.lang.ref.WeakReference;

public class FavoriteByIdDbTask extends AsyncTask<Void, Void, BaseFavorite> {

    private Callback callback;
    /**
     * The context is held weakly and is read only when the lookup runs in getFavorite.
     */
    private WeakReference<Context> applicationContext;
    private long favoriteId;

    public FavoriteByIdDbTask(@NonNull Callback callbackInstance,
                              Context applicationContext, long _id) {
        this.callback = callbackInstance;
        this.applicationContext = new WeakReference<>(applicationContext);
        this.favoriteId = _id;
    }

    private BaseFavorite getFavorite(long _id) {
        FavoritePeer favoritePeer = new FavoritePeer(DatabaseProvider.getInstance(applicationContext.get()));
        return favoritePeer.getFavoriteById(_id);
    }

    @Override
    protected BaseFavorite doInBackground(Void... voids) {
        if (isCancelled()) {
            return null;
        }

        return getFavorite(favoriteId);
    }

    @Override
    protected void onPostExecute(BaseFavorite baseFavorite) {
        if (isCancelled()) {
            return;
        }

        // The callback receives null when the lookup finds no favorite, so implementations must
        // handle a null argument.
        if (baseFavorite == null) {
            callback.onFavoriteLoaded(null);
        } else {
            callback.onFavoriteLoaded(baseFavorite);
        }
    }

    /**
     * The caller implements this interface, and it is invoked at most once per task.
     */
    public interface Callback {
        void onFavoriteLoaded(BaseFavorite favorite);
    }
}
