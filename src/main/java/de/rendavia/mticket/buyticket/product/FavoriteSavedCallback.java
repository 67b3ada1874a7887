/*
 * Receives the result of a favorite save, or a close without saving.
 */
package de.rendavia.mticket.buyticket.product;

public interface FavoriteSavedCallback {

    void onFavoriteSaved(Integer result);

    void onAddToFavoriteAndClose();
}
