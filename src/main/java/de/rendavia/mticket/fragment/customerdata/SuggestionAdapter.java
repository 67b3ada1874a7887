/*
 * Feeds the options of one Suggestion to a list or dropdown view, one TextView row per option
 * showing its description. The Suggestion can be swapped at any time through setSuggestion, which
 * also tells attached views to redraw. Count, items and rows are all read live from the current
 * Suggestion.
 */
package de.rendavia.mticket.fragment.customerdata;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.rendavia.mticket.model.customer.Suggestion;
import de.rendavia.mticket.model.customer.SuggestionOption;
import de.tickeos.mobile.android.R;

/**
 * SuggestionAdapter displays the available options
 */
public class SuggestionAdapter extends BaseAdapter {

    private Suggestion mSuggestion;
    private final LayoutInflater mInflater;

    public SuggestionAdapter(final Context context, final Suggestion suggestion) {
        setSuggestion(suggestion);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Requires a non-null Suggestion, and the count follows its options list as it is at the
        // time of the call.
        return mSuggestion.getOptions().size();
    }

    @Override
    public SuggestionOption getItem(final int position) {
        return mSuggestion.getOptions().get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final SuggestionOption option = getItem(position);
        TextView view;

        // Recycled rows are reused as they are, so the suggestion_item layout's root must be a
        // TextView for both casts to hold.
        if (convertView != null) {
            view = (TextView) convertView;
        } else {
            view = (TextView) mInflater.inflate(R.layout.suggestion_item, parent, false);
        }
        view.setText(option.getDescription());
        return view;
    }

    /**
     * Exchanges the current suggestion.
     *
     * @param suggestion Suggestion
     */
    public void setSuggestion(final Suggestion suggestion) {
        mSuggestion = suggestion;
        notifyDataSetChanged();
    }
}
