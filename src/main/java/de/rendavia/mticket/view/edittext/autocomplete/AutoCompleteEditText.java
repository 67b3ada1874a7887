package de.rendavia.mticket.view.edittext.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import de.rendavia.mticket.autocomplete.AutoCompleteResult;
import de.rendavia.mticket.view.edittext.LimitedEntryEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Debounces typing into a delayed update and shows the resulting candidates in the drop down.
 */
public abstract class AutoCompleteEditText<T, R extends AutoCompleteResult<T>> extends LimitedEntryEditText implements AdapterView.OnItemClickListener {

    /** Default duration (in ms) until the result is requested from the backend */
    protected final static int DEFAULT_UPDATE_DELAY = 500;
    /** Length of a search keyword when a search is started */
    protected final static int AUTO_COMPLETE_START_LENGTH = 1;

    /** Duration (in ms) until the result is requested from the backend */
    private int mUpdateDelay = DEFAULT_UPDATE_DELAY;
    /** The candidates shown in the drop down list */
    private final List<T> mCandidates = new ArrayList<>();
    /** The updater which is posted delayed to request candidates
     * for a new search keyword */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };
    private ArrayAdapter<T> mAdapter;

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoCompleteEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        mAdapter = createAdapter(mCandidates);
        // With a threshold of 1, a single character can open the list.
        getEditTextView().setThreshold(AUTO_COMPLETE_START_LENGTH);
        getEditTextView().setOnItemClickListener(this);
        getEditTextView().setAdapter(mAdapter);
    }

    /**
     * Schedules a delayed update, replacing any pending one.
     */
    private void repostRunnable() {
        // Removing first means rapid typing runs only one update, 500 ms after the last key.
        removeCallbacks(mUpdateRunnable);
        postDelayed(mUpdateRunnable, mUpdateDelay);
    }

    /**
     * Called when the text is changed
     * @param s the resulting Editable
     */
    @Override
    public void afterTextChanged(Editable s) {
        // A running request is cancelled on every change, even when none is scheduled anew.
        cancelUpdate();
        removeCallbacks(mUpdateRunnable);

        // Only request new candidates if the entry does not already match one
        if (s != null && s.length() >= AUTO_COMPLETE_START_LENGTH) {
            if (!isEntryValid(s)) {
                repostRunnable();
            }
        }
    }

    protected abstract void update();

    protected abstract void cancelUpdate();

    /**
     * Creats a new adapter for the drop down list
     * @param candidates Candidates-list from where the drop items are collected
     * @return {@link ArrayAdapter}
     */
    protected abstract ArrayAdapter<T> createAdapter(List<T> candidates);

    protected List<T> getCandidates() {
        return mCandidates;
    }

    /**
     * Called when an user selects an item
     * @param parent the adapter view
     * @param view the items's view
     * @param position the clicked position
     * @param id the item's row id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Assumes the adapter from createAdapter is an AutocompleteAdapter; any other type throws
        // ClassCastException here.
        AutocompleteAdapter adapter = (AutocompleteAdapter) parent.getAdapter();
        Object item = parent.getItemAtPosition(position);
        String str = adapter.itemToString(item);
        // The text change this causes passes through afterTextChanged, and since it now matches a
        // candidate, no new request starts.
        setText(str);
    }

    /**
     * Set the candidates for the adapter.
     *
     * @param candidates candidates to consider set
     */
    protected void setCandidates(List<T> candidates) {
        // The adapter holds mCandidates as its backing list, so clearing it also empties that
        // list; mCandidates is filled again below.
        final ArrayAdapter<T> adapter = mAdapter;
        // notify only once after all items have been added
        adapter.setNotifyOnChange(false);
        adapter.clear();
        if (candidates != null) {
            final int len = candidates.size();
            for (int i = 0; i < len; i++) {
                adapter.add(candidates.get(i));
            }
        }
        mCandidates.clear();
        // Throws NullPointerException if candidates is null.
        mCandidates.addAll(candidates);

        adapter.notifyDataSetChanged();

        // A null constraint resets the filter so every candidate is shown, whatever is typed.
        adapter.getFilter().filter(null); // so that every item is selectable

        // size the drop down to its content and show it
        getEditTextView().setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        getEditTextView().showDropDown();
    }
}
