/*
 * Mutable base holder for the product metadata a shop interface asks for: price, currency,
 * quantity, tariff zones, validity start and start, via and destination locations. Each getter
 * returns exactly the value its setter last stored, with lists and locations kept by reference
 * rather than copied. ProductDataReverseSearcher fills its subclasses ProductData and
 * SimpleProductData through these setters and hands them out through the interfaces.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.TICKeosMobileShopBaseProductData;
import de.rendavia.mticket.TICKeosMobileShopLocation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * This class holds the basic product meta data of {@link TICKeosMobileShopBaseProductData}.
 * All values are unset until assigned through the setters.
 */

public abstract class BaseProductData implements TICKeosMobileShopBaseProductData {
    private String currency;
    private TICKeosMobileShopLocation destLocation;
    private BigDecimal price;
    /**
     * Stays 0 until set; ProductDataReverseSearcher sets it to 1 for every ticket.
     */
    private int quantity;
    private TICKeosMobileShopLocation startLocation;
    private Date validityBegin;
    /**
     * Kept as passed to the setter, so later changes to that list show through
     * getTMSTariffZoneIdentifiers.
     */
    private List<String> zones;
    private List<TICKeosMobileShopLocation> viaLocations;

    @Override
    public String getTMSCurrency() {
        return currency;
    }

    @Override
    public TICKeosMobileShopLocation getTMSDestinationLocation() {
        return destLocation;

    }
    @Override
    public BigDecimal getTMSPrice() {
        return price;

    }
    @Override
    public int getTMSQuantity() {
        return quantity;
    }
    @Override
    public TICKeosMobileShopLocation getTMSStartLocation() {
        return startLocation;
    }

    @Override
    public List<String> getTMSTariffZoneIdentifiers()  {
        return zones;
    }

    @Override
    public Date getTMSValidityBegin()  {
        return validityBegin;
    }

    @Override
    public List<TICKeosMobileShopLocation> getTMSViaLocations() {
        return viaLocations;
    }

    public void setTMSCurrency(final String currency) {
        this.currency = currency;
    }

    public void setTMSDestinationLocation(final TICKeosMobileShopLocation destLocation) {
        this.destLocation = destLocation;
    }

    public void setTMSPrice(BigDecimal price) {
        this.price = price;
    }

    public void setTMSQuantity(final int quantity) {
        this.quantity = quantity;
    }

    public void setTMSStartLocation(final TICKeosMobileShopLocation startLocation) {
        this.startLocation = startLocation;
    }

    public void setTMSTariffZoneIdentifiers(final List<String> zones) {
        this.zones = zones;
    }

    /**
     * Takes milliseconds since the epoch and wraps them in a new Date, e.g. 86400000 gives one day
     * after the epoch. fillBaseData does not call this, so the validity begin stays null in the
     * searcher's results.
     */
    public void setTMSValidityBegin(final long validityBegin) {
        this.validityBegin = new Date(validityBegin);
    }

    public void setTMSViaLocations(final List<TICKeosMobileShopLocation> viaLocations) {
        this.viaLocations = viaLocations;
    }
}
