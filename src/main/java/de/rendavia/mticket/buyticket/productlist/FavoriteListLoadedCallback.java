package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.model.product.BaseFavorite;

import java.util.ArrayList;

/**
 * This callback class is used to return a list of {@link BaseFavorite} when {@link FavoriteListDBTask} has finished.
 */
public interface FavoriteListLoadedCallback {
    /**
     * Called on the main thread with the loaded favorites; FavoriteListDBTask never passes null.
     */
    void onFavoriteListLoaded(ArrayList<BaseFavorite> favorites);
}
