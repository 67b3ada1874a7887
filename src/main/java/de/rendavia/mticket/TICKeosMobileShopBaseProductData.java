/*
 * Read-only product data shared by both product kinds: a quantity, the start of validity, the
 * route as tariff zones or locations, and a price in a stated currency.
 * TICKeosMobileShopProductData and TICKeosMobileShopSimpleProductData each add their own
 * identifiers on top.
 */
package de.rendavia.mticket;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * The basic product data shared by every product the host app hands to the library or receives
 * from it.
 */
public interface TICKeosMobileShopBaseProductData {

    int getTMSQuantity();

    Date getTMSValidityBegin();

    List<String> getTMSTariffZoneIdentifiers();

    TICKeosMobileShopLocation getTMSStartLocation();

    List<TICKeosMobileShopLocation> getTMSViaLocations();

    TICKeosMobileShopLocation getTMSDestinationLocation();

    BigDecimal getTMSPrice();

    /**
     * @return the ISO 4217 currency code of {@link #getTMSPrice()}
     */
    String getTMSCurrency();
}
