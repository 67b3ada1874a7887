package de.rendavia.mticket.view.behavior;

import com.google.gson.JsonObject;
import de.rendavia.mticket.view.viewtypes.ViewType;

/**
 * Base behavior with empty defaults; subclasses override only the callbacks they need, so a plain
 * instance never changes the request or reacts to clicks.
 */
public abstract class ViewTypeBehavior {

    /**
     * Called when the values of the view type are written to the request.
     * @param forFavourite True if this is called for saving as favourite or adding to cart.
     */
    public void putJsonValue(final ViewType viewType, final JsonObject requestBlocks, final boolean ignoreLocalErrors, final boolean forFavourite) {
    }

    /**
     * Called when the view type is clicked.
     */
    public void onClick(final ViewType viewType) {
    }

}
