/*
 * Three strings (service, reference and path) that name an external product; only the service has
 * a stated fallback for when it is empty.
 */
package de.rendavia.mticket;

/**
 * An external product (relation) given by the host app, see
 * {@link TickeosLibrary#showProduct(android.app.Activity, TICKeosMobileShopRelationData, boolean)}.
 */
public interface TICKeosMobileShopRelationData {

    /**
     * @return the service of the relation; if empty, the backend's fallback service is used
     */
    String getTMSService();

    String getTMSReference();

    String getTMSPath();
}
