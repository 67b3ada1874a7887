package de.rendavia.mticket.view.edittext.autocomplete.location;

import android.content.Context;
import android.util.AttributeSet;

import de.rendavia.mticket.autocomplete.AutoCompleteResult;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.view.edittext.autocomplete.AutoCompleteEditText;
import de.rendavia.mticket.view.edittext.autocomplete.AutocompleteAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up locations from a URL once at least 3 characters are typed, with optional extra points
 * kept at the top.
 */
public class LocationAutoCompleteEditText extends AutoCompleteEditText<BaseLocation, AutoCompleteResult<BaseLocation>> {

    public interface OnInvalidResponseListener {

        public void onInvalidResponse(BaseHttpResponse resp);
    }

    public interface OnEmptyResponseListener {

        public void onEmptyResponse();
    }

    /** Minimal length of an entry, which has to be reached to start a request to the backend */
    private static final int REQUEST_MIN_LENGTH = 3;
    /** The backend url which will be called by the request */
    private String mUrl;
    /** The task which requests the backend */
    private LocationAutoCompleteTask mAsyncTask;

    /** Additional points which will be displayed on top of the list */
    private List<BaseLocation> mAdditionalPoints;
    private List<BaseLocation> mAcPoints;

    private OnInvalidResponseListener mInvalidResponseListener;

    public LocationAutoCompleteEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LocationAutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocationAutoCompleteEditText(Context context, String url) {
        super(context);
        mUrl = url;
    }

    private void applyCandidatesInternal() {
        // Copies the list so changes here leave mAcPoints unchanged.
        List<BaseLocation> candidates = newList(mAcPoints);

        List<BaseLocation> tmplist = mAdditionalPoints;

        if (tmplist != null) {
            // Removing before inserting keeps each extra point once, at the top. For example,
            // results [A,B] with extras [B] give [B,A].
            candidates.removeAll(tmplist);
            candidates.addAll(0, tmplist);
        }
        setCandidates(candidates);
    }

    @Override
    protected boolean isEntryValid(CharSequence s) {
        String string = s.toString();
        List<BaseLocation> list = getCandidates();

        for (BaseLocation pos : list) {
            // An entry counts as valid only if it exactly equals a candidate's complete name.
            if (pos.getCompleteName().equals(string)) {
                return true;
            }
        }
        return false;
    }

    protected void onInvalidResponse(BaseHttpResponse response) {
        // let the listener decide what to do on an invalid response
        if (mInvalidResponseListener != null) {
            mInvalidResponseListener.onInvalidResponse(response);
        }
    }

     /**
     * Returns a mutable list that was copied.
     *
     * @param content contents to use, can be <code>null</code>
     * @param <T>     type of object
     * @return <code>new ArrayList<T>(content)</code> if content was not null.
     * otherwise <code>new ArrayList<T>()</code> will be returned
     */
    private static <T> List<T> newList(List<T> content) {
        return content == null ? new ArrayList<T>() : new ArrayList<T>(content);
    }

    @Override
    protected AutocompleteAdapter<BaseLocation> createAdapter(List<BaseLocation> candidates) {
        return new LocationListAdapter(getContext(), candidates);
    }

    @Override
    protected void update() {
        // Below 3 characters no request is made, and only the cached results and extra points are
        // shown again.
        if (getText().length() < REQUEST_MIN_LENGTH) {
            applyCandidatesInternal();
            return;
        }
        setProgressBarVisibile(true);
        mAsyncTask = new LocationAutoCompleteTask(getContext(), mUrl) {

            @Override
            protected void onPostExecute(LocationAutoCompleteResult result) {
                super.onPostExecute(result);

                if (isCancelled()) {
                    return;
                }

                // A response from a replaced or cancelled task is ignored, so stale results never
                // overwrite newer ones.
                if (mAsyncTask != this) {
                    return;
                }

                setProgressBarVisibile(false);

                // the task delivers the parsed result or null if the request failed;
                // in that case nothing has to be done
                if (result != null) {

                    List<BaseLocation> acPoints = result.getAutocompleteResult();

                    // A result with a null list counts as an invalid response; a null result means
                    // the request failed and is ignored.
                    if (acPoints != null) {
                        mAcPoints = acPoints;
                        applyCandidatesInternal();
                    } else {
                        onInvalidResponse(result.getResponse());
                    }
                }
            }
        };
        // Runs on AsyncTask's default executor and captures the text at this moment.
        mAsyncTask.execute(getText());
    }

    @Override
    public void cancelUpdate() {
        if (mAsyncTask != null) {
            // cancel(true) may interrupt the running request; its onPostExecute is never called.
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
    }

    public void setAdditionalPoints(List<BaseLocation> list) {
        mAdditionalPoints = list;
        applyCandidatesInternal();
    }

    /**
     * Returns null unless the text exactly matches a candidate's name.
     */
    public BaseLocation getLocation() {
        for (BaseLocation pos : getCandidates()) {

            if (pos.getCompleteName().equals(getText())) {
                return pos;
            }
        }
        return null;
    }

    public void setOnInvalidResponseListener(OnInvalidResponseListener listener) {
        mInvalidResponseListener = listener;
    }
}
