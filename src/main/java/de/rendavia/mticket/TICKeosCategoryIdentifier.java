/*
 * Pairs a category identifier with its type to name one product list category.
 */
package de.rendavia.mticket;

/**
 * Identifies a category of the product list, see {@link TickeosLibrary#getProductCategories}.
 */
public interface TICKeosCategoryIdentifier {

    String getIdentifier();

    String getType();
}
