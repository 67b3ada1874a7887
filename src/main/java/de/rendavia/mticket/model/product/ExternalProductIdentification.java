/*
 * Declares accessors for a product's path, ref and service, plus an external flag.
 */
package de.rendavia.mticket.model.product;

public interface ExternalProductIdentification {

    String getProductPath();

    String getProductRef();

    String getProductService();

    boolean isExternalProduct();

}
