/*
 * Wraps a BaseLocation as a shop location by copying its id, name and region when constructed; the
 * setters can replace these copies afterwards. Geo location and type are not backed by any data:
 * the first is always null and the second always 0.
 */
package de.rendavia.mticket.productdata;

import android.location.Location;

import de.rendavia.mticket.TICKeosMobileShopLocation;
import de.rendavia.mticket.model.location.BaseLocation;

/**
 * This class represents a simple {@link TICKeosMobileShopLocation} model built from a
 * {@link BaseLocation}.
 *
 */
public class ShopLocation implements TICKeosMobileShopLocation {

    private String id;
    private String name;
    private String region;

    /**
     * Values are read once here, so later changes to the source location are not reflected.
     */
    public ShopLocation(final BaseLocation location) {
        id = location.getId();
        name = location.getName();
        region = location.getRegion();
    }

    @Override
    public String getTMSIdentifier() {
        return id;
    }

    @Override
    public String getTMSName() {
        return name;
    }

    @Override
    public String getTMSRegion() {
        return region;
    }

    public void setTMSIdentifier(final String id) {
        this.id = id;
    }

    public void setTMSName(final String name) {
        this.name = name;
    }

    public void setTMSRegion(final String region) {
        this.region = region;
    }

    @Override
    public Location getTMSGeoLocation() {
        //no geo location support
        return null;
    }

    @Override
    public int getTMSType() {
        //no type support
        return 0;
    }
}
