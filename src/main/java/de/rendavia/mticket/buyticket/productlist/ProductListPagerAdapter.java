/*
 * Serves a fixed two-page tab pager whose order is set once in the constructor: products first,
 * favorites second. Every position-based method indexes mTabs, so position 0 is PRODUCTS and 1 is
 * FAVORITES, matching the tabs' toInt values. getItem builds a new ProductListFragment carrying
 * the constructor's Bundle, or a FavoriteListFragment with no arguments. Titles come from string
 * resources and are uppercased. A tab neither switch handles raises an IllegalStateException with
 * a diagnostic dump of the tab, the list and the enum.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.rendavia.mticket.common.ListUtils;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ProductListPagerAdapter extends FragmentPagerAdapter {

    public static final    int               MAX_PAGE_COUNT = 2;
    private static final   String            TAG            = "ProductListPagerAdapter";
    private final          Context           mContext;
    private final          Bundle            mArgs;
    /**
     * List order defines page positions; getCount, getItem, getPageTitle, getPageTabId and
     * getTabPosition all read it.
     */
    private final          ArrayList<ProductListTabId> mTabs = new ArrayList<ProductListTabId>();

    public ProductListPagerAdapter(Context context, FragmentManager fm, Bundle args) {
        super(fm);
        mContext = context;
        mArgs = args;
        // Action: build tabs list.
        mTabs.add(ProductListTabId.PRODUCTS);
        mTabs.add(ProductListTabId.FAVORITES);
    }

    private String getTitleString(int stringResId) {
        // A fixed locale makes uppercasing independent of the device locale, so the same title
        // gives the same capitals on every device.
        return this.mContext.getString(stringResId).toUpperCase(Locale.GERMANY);
    }

    private IllegalStateException invalidTab(final ProductListTabId tab) {
        // The message names the offending tab, the adapter's current tabs, the two handled tabs
        // and every enum constant, which helps tell a new constant from a corrupted list.
        final String errText = "tab=" + tabIdentityString(tab) +
                               " tabs=" + tabsToString(mTabs) +
                               " known=" + tabsToString(ListUtils.unmodifiable(new ProductListTabId[]{ProductListTabId.PRODUCTS, ProductListTabId.FAVORITES})) +
                               " enumValues=" + tabsToString(Arrays.asList(ProductListTabId.values()));
        return new IllegalStateException(errText);
    }

    private static String tabIdentityString(ProductListTabId tab) {
        if (tab == null) { return "null"; }
        // Produces text of the form Tab@<identity hash>{FAVORITES(1)}, so two distinct instances
        // with the same name can be told apart.
        return "Tab@" + System.identityHashCode(tab) + "{" + tab.toString() + "(" + tab.toInt() + ")}";
    }

    private static String tabsToString(List<ProductListTabId> tabs) {
        StringBuilder sb = new StringBuilder("[");
        for (ProductListTabId tab : tabs) {
            // A length above 1 means something follows the opening bracket, so a separator is
            // added before every entry but the first.
            if (sb.length() > 1) { sb.append(", "); }
            sb.append(tabIdentityString(tab));
        }
        return sb.append("]").toString();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to size-1 throws IndexOutOfBoundsException here, before the switch
        // is reached; the default branch only fires if a new enum constant is added to mTabs.
        final ProductListTabId tab = mTabs.get(position);
        switch (tab) {
            case PRODUCTS: {
                final ProductListFragment fragment = new ProductListFragment();
                // Only the products tab gets the Bundle passed to the constructor; the favorites
                // fragment is created without arguments.
                fragment.setArguments(mArgs);
                return fragment;
            }

            case FAVORITES: {
                return new FavoriteListFragment();
            }

            default: {
                throw invalidTab(tab);
            }
        }
    }

    public ProductListTabId getPageTabId(int position) {
        return mTabs.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        final ProductListTabId tab = mTabs.get(position);
        switch (tab) {
            case PRODUCTS: {
            return getTitleString(R.string.tab_name_products);
        }

            case FAVORITES: {
                return getTitleString(R.string.tab_name_favorites);
            }

            default: {
                throw invalidTab(tab);
            }
        }
    }

    public int getTabPosition(ProductListTabId tab) {
        // Returns -1 for a tab not in the list, such as null.
        return mTabs.indexOf(tab);
    }
}
