/*
 * Adds a url field, read from JSON like the base fields, for items that open an address.
 */
package de.rendavia.mticket.options.items;

public abstract class BaseOptionItemUrl extends BaseOptionItem {

    /**
     * the url opened by the item
     */
    protected String url;

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return super.toString() + "  url: " + url;
    }
}
