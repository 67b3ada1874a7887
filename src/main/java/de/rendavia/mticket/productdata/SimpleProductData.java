package de.rendavia.mticket.productdata;

import de.rendavia.mticket.TICKeosMobileShopSimpleProductData;

/**
 * This class provides the basic getter functions of {@link BaseProductData}, which is used for
 * simple structured products. The implementation of {@link #getTMSIdentifier()} is not part of
 * {@link BaseProductData} and has to be added here.
 *
 */

public class SimpleProductData extends BaseProductData implements TICKeosMobileShopSimpleProductData {
    /**
     * Filled by the reverse searcher with the matching preset identifier, or an empty string when
     * no preset matched.
     */
    private String identifier;

    @Override
    public String getTMSIdentifier() {
        return identifier;
    }


    /**
     * Stores the value as given; null is not rejected.
     */
    public void setTMSIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
