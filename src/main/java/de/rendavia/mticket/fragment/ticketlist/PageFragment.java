/*
 * Base for a ticket-list tab page inside TicketListPagerFragment. It inflates a shared layout with
 * a list, an empty-state text and a footer showing when tickets were last synced. The tab id
 * travels in the fragment arguments so it survives recreation. onCreate and onDestroy register and
 * unregister the page with the parent pager, so the parent must be that pager. Subclasses provide
 * the empty-state text, the next timed change and their reaction to ticket changes, and call
 * updateFooter when the sync time may have changed.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.common.ServiceUtils;
import de.tickeos.mobile.android.R;

import java.util.Calendar;

public abstract class PageFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = "PageFragment";

    /**
     * Returned when no timed update is scheduled.
     */
    public static final long TIME_INFINITE = -1L;

    private static final String ARG_PAGE =
            TicketListFragment.class.getName() + ".PAGE";

    private RecyclerView mListView;

    private TextView mEmptyView;

    private TextView mListFooter;
    /**
     * Kept apart from the view so a visibility set before onCreateView, or after the view is
     * destroyed, is applied when the footer is next inflated.
     */
    private int listFooterVisibility = View.VISIBLE;

    private String mTrackScreenIdent;

    private TicketListTabId mTabId;

    public PageFragment() {
    }

    public PageFragment(TicketListTabId tabId) {
        Bundle args = new Bundle();
        // A null tab id falls back to the VALID tab.
        if (tabId != null) {
            args.putInt(ARG_PAGE, tabId.toInt());
        } else {
            args.putInt(ARG_PAGE, TicketListTabId.VALID.toInt());
        }
        setArguments(args);
    }

    private String getUpdatedAtString() {
        long lastUpdateVDVTicketsMillis = ServiceUtils.getLastTicketSyncDate(getActivity().getApplicationContext());
        // Shifts the stored sync time by the gap between the wall clock and the uptime clock,
        // treating it as an uptime timestamp. For example, now 1,000,000 ms, uptime 5,000 ms and
        // stored 4,000 ms give 999,000 ms; a result of zero or below shows the never-updated text.
        long targetTime = System.currentTimeMillis() + lastUpdateVDVTicketsMillis - SystemClock.uptimeMillis();
        String timestring;

        if (targetTime > 0) {
            Calendar ticketUpdated = Calendar.getInstance();
            ticketUpdated.setTimeInMillis(targetTime);

            timestring = getActivity().getString(R.string.last_updated_at)
                    + " " + String.format("%td.%tm.%tY %tR", ticketUpdated, ticketUpdated, ticketUpdated, ticketUpdated);
        } else {
            timestring = getActivity().getString(R.string.never_updated);
        }

        return timestring;
    }

    protected abstract CharSequence getEmptyViewText();

    /**
     * @return The time span till the next update of this Page, or
     * 'TIME_INFINITE' if there is no timed update scheduled.
     */
    public abstract long getNextTicketChangeDate();

    public TextView getEmptyView() {
        return mEmptyView;
    }

    protected final CharSequence getEmptyViewTextForType(CharSequence emptyViewText, CharSequence typeAnnotation) {
        SpannableStringBuilder queryHighlighted = new SpannableStringBuilder(emptyViewText);
        String text = queryHighlighted.toString();
        // Only the first "%type" is replaced and spans of the input are kept; without a match the
        // text is returned unchanged and posEnd goes unused.
        int pos = text.indexOf("%type");
        int posEnd = pos + "%type".length();

        if (pos >= 0) {
            queryHighlighted.replace(pos, posEnd, typeAnnotation);
        }

        return queryHighlighted;
    }

    public RecyclerView getListView() {
        return mListView;
    }

    public TicketListPagerFragment getPagerFragment() {
        // Returns null when there is no parent fragment; any other parent type fails the cast.
        return (TicketListPagerFragment) getParentFragment();
    }

    public TicketListTabId getTabId() {
        return mTabId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabId = TicketListTabId.VALID;
        if (getArguments() != null) {
            // A missing argument keeps VALID; an int that fromInt cannot map is rejected with an
            // exception.
            final int tabInt = getArguments().getInt(ARG_PAGE, mTabId.toInt());
            mTabId = TicketListTabId.fromInt(tabInt);
            if (mTabId == null) {
                throw new IllegalArgumentException("tabInt == " + tabInt);
            }
        }

        getPagerFragment().onPageAdded(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ticketlist, container, false);
        mListView = v.findViewById(R.id.tickeos_ticketlist_listview);

        mListFooter = v.findViewById(R.id.tickeos_listview_footer);
        mListFooter.setVisibility(listFooterVisibility);

        mEmptyView = v.findViewById(R.id.tickeos_ticketlist_empty);
        // Asks the subclass for its text here, so getEmptyViewText runs once per view creation.
        mEmptyView.setText(getEmptyViewText());

        return v;
    }

    @Override
    public void onDestroy() {
        getPagerFragment().onPageRemoved(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared so updateFooter and setListFooterVisibility skip the view once it is destroyed.
        mListFooter = null;
        mListView = null;
        super.onDestroyView();
    }

    /**
     * React on some change of a ticket.
     * If necessary, update the view.
     */
    public abstract void onTicketChange();

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the footer each time the page starts, since the sync time may have changed
        // meanwhile.
        updateFooter();
    }

    public void setListFooterVisibility(int visibility) {
        listFooterVisibility = visibility;
        if (mListFooter != null) {
            mListFooter.setVisibility(visibility);
        }
    }

    protected void updateFooter() {
        if (mListFooter != null) {
            mListFooter.setText(getUpdatedAtString());
        }
    }
}
