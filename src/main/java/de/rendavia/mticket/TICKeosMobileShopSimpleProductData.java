/*
 * Adds a single identifier to the base product data.
 */
package de.rendavia.mticket;

/**
 * A product described by a single identifier (a product preset).
 */
public interface TICKeosMobileShopSimpleProductData extends TICKeosMobileShopBaseProductData {

    String getTMSIdentifier();
}
