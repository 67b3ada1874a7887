/*
 * Backs the ticket tab pager with a tab list built once in the constructor: VALID, then CREDIT
 * only when the active backend offers customer credit, then EXPIRED. Every position-based method
 * indexes into that list, so positions move when CREDIT is absent. getItem makes a list fragment
 * of the matching type for each tab, and titles are uppercased with a fixed locale. setPrimaryItem
 * records the view of the page currently shown. Tabs the switch statements do not cover throw an
 * exception that describes the tab and the list.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the ticket list tab pager.
 */
public class TicketListPagerAdapter extends FragmentPagerAdapter {

    /**
     * Equals the largest number of tabs the constructor can add.
     */
    public static final int MAX_PAGE_COUNT = 3;

    private static final String TAG = "TicketListPagerAdapter";

    private final Context mContext;
    /**
     * The order here is the order of the pages and of their positions.
     */
    private final ArrayList<TicketListTabId> mTabs = new ArrayList<>();
    private View mCurrentView;

    public TicketListPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        mTabs.add(TicketListTabId.VALID);

        if (BackendManager.getActiveBackend().hasFeatureCustomerCredit()) {
            mTabs.add(TicketListTabId.CREDIT);
        }
        mTabs.add(TicketListTabId.EXPIRED);
    }

    private String getTitleString(int id) {
        // A fixed locale makes the uppercasing the same whatever the device locale is.
        return mContext.getString(id).toUpperCase(Locale.GERMANY);
    }

    /**
     * Builds a detailed exception for an unexpected tab.
     */
    private IllegalStateException invalidTab(TicketListTabId tabId) {
        // The message holds the failing tab, the tabs of this adapter, the three expected tabs and
        // every enum value, each shown with its identity hash.
        String message = "tab=" + tabIdentityString(tabId) + " tabs=" + tabsToString(mTabs)
                + " known=" + tabsToString(Arrays.asList(TicketListTabId.VALID, TicketListTabId.CREDIT, TicketListTabId.EXPIRED))
                + " enumValues=" + tabsToString(Arrays.asList(TicketListTabId.values()));

        return new IllegalStateException(message);
    }

    /**
     * Define a dynamic and detailed representation of a tab id.
     */
    private static String tabIdentityString(TicketListTabId tabId) {
        if (tabId == null) {
            return "null";
        }

        final StringBuilder s = new StringBuilder();
        s.append("Tab@").append(String.valueOf(System.identityHashCode(tabId)));
        // The result has the form Tab@<identity hash>{NAME(int value)}.
        s.append("{").append(tabId.toString()).append("(").append(tabId.toInt()).append(")}");
        return s.toString();
    }

    /**
     * Output a list of the given tab ids.
     */
    private static String tabsToString(List<TicketListTabId> tabs) {
        final StringBuilder s = new StringBuilder();
        s.append("[");
        for (TicketListTabId tab : tabs) {
            // The separator goes in front of every element but the first, because only "[" is in
            // the builder at that point; an empty list gives "[]".
            if (s.length() > 1) {
                s.append(", ");
            }
            s.append(tabIdentityString(tab));
        }
        s.append("]");
        return s.toString();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    /**
     * Get the currently selected {@link View} from the selected filter tab.
     *
     * @return The currently selected {@link View}
     */
    public View getCurrentView() {
        return mCurrentView;
    }

    /**
     * Return the {@link PageFragment} associated with a {@link TicketListTabId}.
     *
     * @return The needed {@link PageFragment}
     */
    @Override
    public Fragment getItem(int position) {
        // An out-of-range position throws from ArrayList.get.
        final TicketListTabId tab = mTabs.get(position);
        PageFragment fragment = null;
        switch (tab) {
            case VALID:
            case EXPIRED:
                // A new fragment is made for each call; FragmentPagerAdapter asks for one only
                // when it holds no fragment for that position.
                fragment = new TicketListFragment(tab);
                break;
            case CREDIT:
                fragment = new CreditListFragment(tab);
                break;
            default:
                throw invalidTab(tab);
        }
        return fragment;
    }

    public TicketListTabId getPageTabId(int position) {
        return mTabs.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        /**
         * only known tab ids are expected here,
         * otherwise an exception with detailed state information is thrown
         */
        final TicketListTabId tabId = mTabs.get(position);
        switch (tabId) {
            case VALID:
                return getTitleString(R.string.tab_name_current);
            case EXPIRED:
                return getTitleString(R.string.tab_name_expired);
            case CREDIT:
                return getTitleString(R.string.tab_name_credit);
            default:
                throw invalidTab(tabId);
        }
    }

    public int getTabPosition(TicketListTabId tabId) {
        // Returns -1 for a tab that is not in the list, such as CREDIT when the backend lacks
        // customer credit.
        return mTabs.indexOf(tabId);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Updated each time the pager sets its primary item; this is null while that fragment has
        // no view.
        mCurrentView = ((Fragment) object).getView();
    }

}
