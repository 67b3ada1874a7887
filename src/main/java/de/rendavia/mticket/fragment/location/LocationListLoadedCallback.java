/*
 * Receives the history list loaded by LocationListDBTask on the main thread.
 */
package de.rendavia.mticket.fragment.location;

import de.rendavia.mticket.model.location.BaseLocation;

import java.util.List;

public interface LocationListLoadedCallback {

    void onLocationListLoaded(List<BaseLocation> baseLocations);
}
