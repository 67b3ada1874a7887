/*
 * Adds the product, product owner, customer type, tariff level and comfort level identifiers to
 * the base product data, each a plain string with a getter and setter. In
 * ProductDataReverseSearcher the product identifier comes from the product's ticket matching name
 * and the tariff and comfort levels from sub products; customer type and product owner are not set
 * there and stay null.
 */
package de.rendavia.mticket.productdata;

import de.rendavia.mticket.TICKeosMobileShopProductData;

/**
 * This class extends the basic product data with the product, owner, customer type, tariff level
 * and comfort level identifiers of {@link TICKeosMobileShopProductData}.
 */

public class ProductData extends BaseProductData implements TICKeosMobileShopProductData {
    /**
     * Null unless a sub product with the comfortLevel role was found.
     */
    private String comfortlevel;
    private String customerType;
    private String product;
    private String productOwner;
    /**
     * Set from a sub product whose role is tariffLevel or tarifgruppe; null otherwise.
     */
    private String tarifflevel;

    @Override
    public String getTMSComfortLevelIdentifier() {
        return comfortlevel;
    }

    @Override
    public String getTMSCustomerTypeIdentifier() {
        return customerType;
    }

    @Override
    public String getTMSProductIdentifier() {
        return product;
    }

    @Override
    public String getTMSProductOwnerIdentifier() {
        return productOwner;
    }

    @Override
    public String getTMSTariffLevelIdentifier() {
        return tarifflevel;
    }

    public void setTMSComfortLevelIdentifier(final String comfortlevel) {
        this.comfortlevel = comfortlevel;
    }

    public void setTMSCustomerTypeIdentifier(final String customerType) {
        this.customerType = customerType;
    }

    public void setTMSProductIdentifier(final String product) {
        this.product = product;
    }

    public void setTMSProductOwnerIdentifier(final String productOwner) {
        this.productOwner = productOwner;
    }

    public void setTMSTariffLevelIdentifier(final String tarifflevel) {
        this.tarifflevel = tarifflevel;
    }
}
