/*
 * Names the two product list tabs, each tied to an int page value. fromInt scans the constants for
 * a matching value and returns null for any unmatched value, such as 2.
 */
package de.rendavia.mticket.buyticket.productlist;

public enum ProductListTabId {
    PRODUCTS(0), FAVORITES(1);

    private final int page;

    ProductListTabId(int page) {
        this.page = page;
    }

    /**
     * @return the position of a page used in a {@link androidx.fragment.app.FragmentPagerAdapter}
     */
    public int toInt() {
        return page;
    }

    public static ProductListTabId fromInt(int value) {
        for (ProductListTabId val : ProductListTabId.values()) {
            if (val.toInt() == value) {
                return val;
            }
        }
        return null;
    }
}
