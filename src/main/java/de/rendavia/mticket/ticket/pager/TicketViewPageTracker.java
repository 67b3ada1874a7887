/*
 * Reports a tracking event each time a ticket page is selected, named by a string resource
 * followed by the 1-based page number; the other page-change callbacks do nothing.
 */
package de.rendavia.mticket.ticket.pager;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

public class TicketViewPageTracker implements ViewPager.OnPageChangeListener {

    private Activity mActivity;
    private int mPageCount;

    TicketViewPageTracker(Activity activity, int pageCount) {
        mActivity = activity;
        mPageCount = pageCount;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pagePosition) {
        int pageNumber = pagePosition + 1; // index starts with zero

        // The number is left off for single-page tickets: with 3 pages, position 1 gives the name
        // plus "2", while with 1 page the name stands alone.
        Tracking.getTracker().trackPageEvent(mActivity, mActivity.getString(
                R.string.tickeos_tracking_view_ticket) + (mPageCount == 1 ? "" : pageNumber));
    }
}
