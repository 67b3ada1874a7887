/*
 * Read-only description of a place, given by a type number, an identifier, a name, a region and an
 * optional geo position.
 */
package de.rendavia.mticket;

import android.location.Location;

/**
 * A location as the host app hands it to the library or receives it from it.
 */
public interface TICKeosMobileShopLocation {

    int getTMSType();

    String getTMSIdentifier();

    String getTMSName();

    String getTMSRegion();

    /**
     * @return the geo position, or null if none is known
     */
    Location getTMSGeoLocation();
}
