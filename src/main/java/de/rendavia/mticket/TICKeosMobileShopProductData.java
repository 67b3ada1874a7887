/*
 * Extends the base product data with five identifiers that together pin down one product, in place
 * of the single identifier of the simple variant.
 */
package de.rendavia.mticket;

/**
 * A product described by its owner, product, tariff level, comfort level and customer type
 * identifiers.
 */
public interface TICKeosMobileShopProductData extends TICKeosMobileShopBaseProductData {

    String getTMSProductOwnerIdentifier();

    String getTMSProductIdentifier();

    String getTMSTariffLevelIdentifier();

    String getTMSComfortLevelIdentifier();

    String getTMSCustomerTypeIdentifier();
}
