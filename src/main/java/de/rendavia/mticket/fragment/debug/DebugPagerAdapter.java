/*
 * Supplies the two debug pages to a view pager, building each page's fragment from its position
 * and naming it for the tabs.
 */
package de.rendavia.mticket.fragment.debug;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import de.rendavia.mticket.fragment.debug.invocation.InvocationListFragment;
import de.tickeos.mobile.android.R;

/**
 * The pages of the {@link DebugPagerFragment}: the app info first, the invocation log second.
 */
public class DebugPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must equal the number of cases in getItem, or the pager asks for a page that throws.
     */
    public static final int COUNT = 2;

    private static final int PAGE_APP_INFO = 0;
    private static final int PAGE_INVOCATIONS = 1;

    private final Context mContext;

    public DebugPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position, so
        // returning a new instance on each call is expected.
        switch (position) {
            case PAGE_APP_INFO:
                return new AppInfoFragment();
            case PAGE_INVOCATIONS:
                return new InvocationListFragment();
            default:
                throw new IllegalStateException("no debug page at position " + position);
        }
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than the app info page gets the invocations title.
        return position == PAGE_APP_INFO ? mContext.getString(R.string.debug_page_app_info)
                : mContext.getString(R.string.debug_page_invocations);
    }
}
