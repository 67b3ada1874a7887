/*
 * Runs a station search screen in which typed text filters the stored history and externally
 * supplied candidates, and input of three or more characters triggers a delayed server
 * autocomplete request whose results replace that list. Each edit reaches postUpdate, which picks
 * a mode, reschedules the delayed update runnable and redraws from cached data. update later
 * issues the request, and its response refills the shared mCandidates list that the adapter
 * displays. Picking a candidate adds it to mSelection and delivers it as a result: at once as
 * final for single selection, or as intermediate results until the maximum is reached. History is
 * loaded and deleted by background database tasks, and device location updates feed the adapter
 * while the fragment is resumed and permitted.
 */
package de.rendavia.mticket.fragment.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.location.LocationAutoCompleteRequest;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.mticket.view.viewtypes.ViewTypeLocation;
import de.rendavia.ticketkauf.service.HttpRequestTask;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fragment implementing mTicket station search and selection.
 */
public class LocationFragment extends BaseFragment implements TextWatcher, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, LocationListener, LocationListLoadedCallback {
    /**
     * Result code for deliveries made while multi-selection continues; the last or only pick is
     * delivered with Activity.RESULT_OK instead.
     */
    public static final int RESULT_INTERMEDIATE = 1;
    public static final String TAG = "LocationFragment";
    /**
     * Input at or above this length switches postUpdate to remote queries: "Ber" (3) schedules a
     * request, "Be" (2) does not.
     */
    public static final int REQUEST_MIN_LENGTH = 3;
    /**
     * Keys are prefixed with the class name so they cannot clash with other entries in the same
     * Bundle.
     */
    private static final String ARG_URL = LocationFragment.class.getName() + ".URL";
    private static final String ARG_VALUE = LocationFragment.class.getName() + ".VALUE";
    private static final String ARG_SELECTION = LocationFragment.class.getName() + ".SELECTION";
    private static final String ARG_TITLE = LocationFragment.class.getName() + ".TITLE";

    public static final String RESULT_LOCATION = LocationFragment.class.getName() + ".LOCATION";

    /**
     * Keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_LOCAL_CANDIDATES = LocationFragment.class.getName() + ".LOCAL_CANDIDATES";
    private static final String SAVED_MYLOCATION = LocationFragment.class.getName() + ".MYLOCATION";
    private static final String SAVED_TEXT_CHANGED = LocationFragment.class.getName() + ".TEXT_CHANGED";
    private static final String SAVED_MODE = LocationFragment.class.getName() + ".MODE";
    private static final String SAVED_MAX_SELECTION = LocationFragment.class.getName() + ".MAX_SELECTION";
    private static final String SAVED_SELECTION = LocationFragment.class.getName() + ".SELECTION";

    /**
     * MODE_LOCAL filters history and local candidates; MODE_SHORT marks input that fell below the
     * minimum after remote results, and refreshCurrentList leaves the list unchanged in that mode;
     * MODE_REMOTE shows the server results.
     */
    private static final int MODE_LOCAL = 0;
    private static final int MODE_SHORT = 1;
    private static final int MODE_REMOTE = 2;

    /**
     * Each edit removes and reposts the pending update, so a request goes out only after 500 ms
     * without further input.
     */
    private static final long REMOTE_UPDATE_DELAY = 500L;

    /**
     * Minimum time between location updates; the minimum distance passed with it is 0.
     */
    private static final int MYLOCATION_UPDATE_INTERVAL_MS = 10000;

    private ListView mListView;
    private LocationAdapter mAdapter;
    private EditText mEditText;

    /**
     * Current mode of operation as either MODE_LOCAL, MODE_SHORT
     * or MODE_REMOTE.
     */
    private int mMode = MODE_LOCAL;
    /**
     * Mode of operation requested by the latest input, used by the scheduled update.
     */
    private int mNewMode = MODE_LOCAL;

    /**
     * URL used for the remote autocomplete requests.
     */
    private String mUrl;

    /**
     * Visible candidates displayed in the list below search box.
     */
    private final ArrayList<BaseLocation> mCandidates = new ArrayList<>();

    /**
     * Candidates set from outside this fragment.
     * This does not include history candidates.
     */
    private ArrayList<BaseLocation> mLocalCandidates = new ArrayList<>();

    /**
     * Historic candidates loaded locally.
     */
    private List<BaseLocation> mHistoryCandidates;

    /**
     * Remote candidates loaded from server.
     */
    private List<BaseLocation> mAutocompleteCandidates;

    /**
     * Request for scheduled update.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    /**
     * Stays false until the user edits the text; while false getConstraint returns "", so a preset
     * value does not filter the list.
     */
    private boolean mTextChanged = false;

    /**
     * Current location of this device.
     */
    private Location mMyLocation = null;

    /**
     * Largest number of additions returned as selection.
     */
    private int mMaxSelection = 1;

    /**
     * Number of history candidates currently displayed.
     */
    private int mVisibleHistoryCount = 0;

    /**
     * Kept so that starting a new load or delete first cancels the previous one.
     */
    private AsyncTask<?, ?, ?> mLocationListDBTask;
    private AsyncTask<BaseLocation, ?, ?> mLocationDeleteDBTask;


    /**
     * Currently selected additions as returned as result on done.
     */
    private final ArrayList<BaseLocation> mSelection = new ArrayList<>();

    /**
     * Current user visible TOAST;
     */
    private Toast mToast;

    /**
     * Current remote server request.
     */
    private HttpRequestTask<List<BaseLocation>> mRequestTask;

    /**
     * Remembered so setupNavigation can show the busy indicator for loading started before the
     * view existed.
     */
    private boolean mExternalLoading;

    /**
     * Title for this fragment provided as argument.
     */
    private CharSequence mTitle;

    /**
     * The framework recreates fragments through this constructor; the arguments then come back
     * from the saved Bundle.
     */
    public LocationFragment() {
    }

    /**
     * Create instance of this fragment with the specified arguments.
     *
     * @param loadUrl    URL used for the remote autocomplete requests.
     * @param value      Initial value for the search box.
     * @param selection  Selection to display.
     * @param title Title for this view.
     */
    public LocationFragment(String loadUrl, String value, ArrayList<BaseLocation> selection, CharSequence title) {
        // Values go into the arguments Bundle rather than fields so they survive recreation of the
        // fragment.
        Bundle args = new Bundle();
        args.putString(ARG_URL, loadUrl);
        args.putString(ARG_VALUE, value);
        args.putParcelableArrayList(ARG_SELECTION, selection);
        args.putCharSequence(ARG_TITLE, title);
        setArguments(args);
    }

    /**
     * Matches case-insensitively in the German locale: a candidate is added if its complete name
     * contains the whole constraint, or else every space-separated word of it. For "haupt ber",
     * "Berlin Hauptbahnhof" fails the whole-string test but contains both "haupt" and "ber", so it
     * is added. An empty constraint matches every candidate, source order is kept, and a null or
     * empty source adds nothing.
     */
    private static void addFiltered(List<BaseLocation> dest, CharSequence constraint, List<BaseLocation> src) {
        boolean allFound;
        if (src == null || src.size() <= 0) {
            return;
        }
        String constraintLowerCase = constraint.toString().toLowerCase(Locale.GERMAN);
        String[] parts = constraintLowerCase.split(" ");
        int count = src.size();
        for (int i = 0; i < count; i++) {
            final BaseLocation candidate = src.get(i);
            String candidateLowerCase = candidate.getCompleteName().toLowerCase(Locale.GERMAN);
            if (candidateLowerCase.contains(constraintLowerCase)) {
                dest.add(candidate);
                continue;
            }
            allFound = true;
            for (String part : parts) {
                if (!candidateLowerCase.contains(part)) {
                    allFound = false;
                    break;
                }
            }
            if (allFound) {
                dest.add(candidate);
            }
        }
    }

    /**
     * Confirming removes the location, redraws the selection rows and delivers the reduced
     * selection as an intermediate result so the caller stays in step.
     */
    private void askRemoveSelection(final BaseLocation loc) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.tickeos_location_remove_title)
                .setMessage(getString(R.string.tickeos_location_remove_msg, loc.getCompleteName()))
                .setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelection.remove(loc);
                        refreshSelection();
                        returnResult(mSelection, true);
                    }
                })
                .setNeutralButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * Returns without deleting when the fragment is detached; the task gets the application
     * context rather than the activity.
     */
    private void deleteLocationFromDB(BaseLocation location) {
        if (mLocationDeleteDBTask != null) {
            mLocationDeleteDBTask.cancel(true);
        }
        if (getContext() == null) {
            return;
        }
        mLocationDeleteDBTask = new LocationDeleteDBTask(getContext().getApplicationContext())
                .execute(location);
    }

    /**
     * @return current text changed by user.
     */
    private CharSequence getConstraint() {
        // Returns null before the view exists, which makes postUpdate and refreshCurrentList do
        // nothing.
        if (mEditText != null) {
            return !mTextChanged ? "" : mEditText.getText().toString();
        }
        return null;
    }

    /**
     * The loaded list arrives later through onLocationListLoaded.
     */
    private void loadLocationsFromDB() {
        if (mLocationListDBTask != null) {
            mLocationListDBTask.cancel(true);
        }
        if (getContext() == null) {
            return;
        }
        mLocationListDBTask = new LocationListDBTask(this, getContext().getApplicationContext())
                .execute();
    }


    /**
     * Called on user input to trigger updating the candidate lists.
     */
    private void postUpdate() {
        // Cancelling first keeps a response for older text from overwriting the list for the new
        // input.
        stopRequest();

        CharSequence constraint = getConstraint();
        if (constraint != null) {
            int length = constraint.length();
            // Empty input returns to local mode at once; long input only requests remote mode, and
            // mMode changes when the response arrives. Example: after remote results for "Ber",
            // deleting to "Be" sets MODE_SHORT for both, so no request is scheduled and the remote
            // list stays visible.
            if (length <= 0) {
                mNewMode = mMode = MODE_LOCAL;
            } else if (length >= REQUEST_MIN_LENGTH) {
                // use remote query
                mNewMode = MODE_REMOTE;
            } else if (mMode == MODE_REMOTE) {
                // switch back to local mode
                mNewMode = mMode = MODE_SHORT;
            }

            // Scheduling comes before redrawing so the redraw does not delay the debounce.
            repostUpdateRunnable();
            refreshCurrentList();
        }
    }

    /**
     * Refresh the currently displayed list with the cached candidates
     * filtered by the current search box input.
     */
    private void refreshCurrentList() {
        // In MODE_REMOTE the cached server results are redisplayed without filtering; MODE_SHORT
        // has no case here and keeps the current list.
        CharSequence constraint = getConstraint();
        if (constraint != null) {
            switch (mMode) {
                case MODE_LOCAL:
                    updateLocalCandidates(constraint.toString());
                    break;
                case MODE_REMOTE:
                    updateRemoteCandidates(constraint.toString());
                    break;
            }
        }
    }

    /**
     * Updates the list of currently selected candidates.
     */
    private void refreshSelection() {
        // In multi-selection the adapter holds mSelection itself, so notifying it is enough to
        // redraw the selection rows.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A rejected request is only logged, leaving the fragment without location updates. The null
     * looper delivers callbacks on the calling thread, here the main thread from onResume.
     */
    private void registerMyLocationListener() {
        LocationManager locationManager =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = ViewTypeLocation.createLocationCriteria();

        try {
            locationManager.requestLocationUpdates(MYLOCATION_UPDATE_INTERVAL_MS, 0, criteria,
                    this, null);
        } catch (IllegalArgumentException e) {
            LogCat.stackTrace(TAG, "registerMyLocationListener", e);
        }
    }

    /**
     * Removing first keeps at most one pending update; only remote mode schedules one.
     */
    private void repostUpdateRunnable() {
        mEditText.removeCallbacks(mUpdateRunnable);
        if (mNewMode == MODE_REMOTE) {
            // update delayed for remote
            mEditText.postDelayed(mUpdateRunnable, REMOTE_UPDATE_DELAY);
        }
    }

    /**
     * Issue a server request for autocomplete matches.
     *
     * @param constraint string entered by user.
     */
    private void requestUpdate(final String constraint) {
        // If building the request fails nothing is shown or sent. On a response the request field
        // is cleared and the bar hidden in both branches; a non-OK status shows an error dialog,
        // is tracked, and keeps the previous list.
        LocationAutoCompleteRequest request;
        try {
            request = LocationAutoCompleteRequest.create(getActivity(), mUrl, constraint);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        mProgressbarHorizontal.setVisibility(View.VISIBLE);
        mRequestTask = new HttpRequestTask<>(
                new HttpRequestTask.RequestListener<List<BaseLocation>>() {
                    @Override
                    public void onRequestResult(RequestResult<List<BaseLocation>> result) {
                        HttpResponseStatus status = result.getResponse().getHttpResponseStatus();
                        if (status.getStatusCode() == HttpResponseStatus.OK) {
                            // mMode becomes remote only here, so the list switches to server
                            // results only when they arrive.
                            mMode = MODE_REMOTE;
                            mAutocompleteCandidates = result.getData();
                            updateRemoteCandidates(constraint);
                            scrollToCandidates();
                        } else {
                            CustomErrorDialog.build(mActivity, status).show();
                            Tracking.getTracker().trackErrorEvent("global", CustomErrorDialog.getMessage(getActivity(), status, null).toString());
                        }

                        mRequestTask = null;
                        mProgressbarHorizontal.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAuthRequired() {
                        LogCat.e(TAG, "requestUpdate: onAuthRequired");
                    }
                }
        );

        mRequestTask.execute(request);
    }

    /**
     * cont selects RESULT_INTERMEDIATE, otherwise RESULT_OK marks the final selection.
     */
    private void returnResult(ArrayList<BaseLocation> selection, boolean cont) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_LOCATION, selection);
        deliverResult(cont ? RESULT_INTERMEDIATE : Activity.RESULT_OK, intent);
    }

    /**
     * Scrolls so the row at getCandidateHeaderPosition sits at the top, putting fresh results in
     * view below the selection rows.
     */
    private void scrollToCandidates() {
        int position = mAdapter.getCandidateHeaderPosition();
        mListView.smoothScrollToPositionFromTop(position, 0);
    }

    /**
     * With mMaxSelection 3: sizes 0 and 1 add and deliver intermediate results, size 2 adds the
     * third (2 + 1 >= 3) and delivers RESULT_OK, and size 3 only shows the limit toast. The limit
     * is checked before the duplicate test, and a duplicate is ignored silently. Single selection
     * clears first, so the result always has one element and is final.
     */
    private void selectLocation(BaseLocation loc) {
        boolean done;
        if (mMaxSelection == 1) {
            // immediate done on selection for single selection.
            done = true;
            mSelection.clear();
        } else {
            // multiselection.
            if (mSelection.size() >= mMaxSelection) {
                // maximum reached
                if (mToast != null) {
                    // The previous toast is cancelled so repeated taps do not queue messages.
                    mToast.cancel();
                }
                mToast = Toast.makeText(getContext(),
                        getString(R.string.tickeos_locationcount_max_reached,
                                String.valueOf(mMaxSelection)),
                        Toast.LENGTH_SHORT);
                mToast.show();
                return;
            }
            if (mSelection.contains(loc)) {
                // already on the list
                return;
            } else {
                done = mSelection.size() + 1 >= mMaxSelection;
            }
        }

        mSelection.add(loc);
        returnResult(mSelection, !done);

        // Popping the back stack closes this screen, and the keyboard is hidden through the search
        // box's window token.
        if (done) {
            // finish multiselection when maximum reached.
            getFragmentManager().popBackStack();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        } else {
            // update UI for multi selection.
            refreshSelection();
        }
    }

    /**
     * Confirming deletes the entry in the background and removes it from the in-memory history at
     * once, so the list updates without waiting for the database.
     */
    private void showHistoryItemDialog(final BaseLocation item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dialog_location_delete_title);
        builder.setMessage(getString(R.string.dialog_location_delete_message, item.getCompleteName()));
        builder.setNeutralButton(R.string.dialog_cancel, null);
        builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deleteLocationFromDB(item);
                mHistoryCandidates.remove(item);
                refreshCurrentList();
            }
        });
        builder.show();
    }

    /**
     * Stop any running remote request.
     */
    private void stopRequest() {
        // Clearing the field also matters to setLoadingLocalCandidates, which treats a non-null
        // task as a running request.
        if (mRequestTask != null) {
            mRequestTask.cancel(true);
            mRequestTask = null;
            mProgressbarHorizontal.setVisibility(View.INVISIBLE);
        }
    }

    private void unregisterMyLocationListener() {
        LocationManager locationManager =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    /**
     * Called from scheduled update runnable in the end.
     */
    private void update() {
        // The constraint is read when the runnable fires, so the request uses the text present
        // after the delay.
        switch (mNewMode) {
            case MODE_REMOTE:
                CharSequence constraint = getConstraint();
                if (constraint != null) {
                    requestUpdate(constraint.toString());
                }
                break;
            default:
                LogCat.e(TAG, "update: invalid mode: " + mNewMode);
        }
    }

    /**
     * History matches come first and their count sets mVisibleHistoryCount, the boundary used by
     * long-click deletion. With 2 history and 3 local matches, history fills positions 0–1 and the
     * adapter gets the range (2, 5).
     */
    private void updateLocalCandidates(String constraint) {
        ArrayList<BaseLocation> dest = mCandidates;
        dest.clear();
        addFiltered(dest, constraint, mHistoryCandidates);
        mVisibleHistoryCount = dest.size();
        addFiltered(dest, constraint, mLocalCandidates);
        mAdapter.setDirectionItemRange(mVisibleHistoryCount, dest.size());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The constraint is not used; the server results are shown as received. A zero history count
     * disables long-click deletion, and the range (MAX_VALUE, -1) contains no item.
     */
    private void updateRemoteCandidates(String constraint) {
        ArrayList<BaseLocation> dest = mCandidates;
        dest.clear();
        mVisibleHistoryCount = 0;
        if (mAutocompleteCandidates != null) {
            dest.addAll(mAutocompleteCandidates);
        }
        mAdapter.setDirectionItemRange(Integer.MAX_VALUE, -1);
        mAdapter.notifyDataSetChanged();
    }

    // Interface

    // TextInput Changed
    @Override
    public void afterTextChanged(Editable s) {
        // Every edit after the listener is attached marks the text as user input.
        mTextChanged = true;
        postUpdate();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mUrl = args.getString(ARG_URL);

        // Load the history locations from the database.
        loadLocationsFromDB();

        mTitle = args.getCharSequence(ARG_TITLE);
        // Falls back to the default headline when isGraphic rejects the given title.
        if (!StringUtils.isGraphic(mTitle)) {
            mTitle = getText(R.string.headline_location);
        }

        // Restored state takes precedence over the arguments and over values set before
        // recreation, including the selection; mNewMode is not restored.
        if (savedInstanceState != null) {
            mLocalCandidates = savedInstanceState.getParcelableArrayList(SAVED_LOCAL_CANDIDATES);
            mMyLocation = savedInstanceState.getParcelable(SAVED_MYLOCATION);
            mTextChanged = savedInstanceState.getBoolean(SAVED_TEXT_CHANGED);
            mMode = savedInstanceState.getInt(SAVED_MODE);
            mMaxSelection = savedInstanceState.getInt(SAVED_MAX_SELECTION);
            ArrayList<BaseLocation> selection = savedInstanceState.getParcelableArrayList(SAVED_SELECTION);
            mSelection.clear();
            mSelection.addAll(selection);
        } else {
            // On first creation the selection comes from the arguments; a missing list leaves it
            // empty.
            ArrayList<BaseLocation> selection = args.getParcelableArrayList(ARG_SELECTION);
            if (selection != null) {
                mSelection.clear();
                mSelection.addAll(selection);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tickeos_fragment_location, container, false);
        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);
        mEditText = (EditText) view.findViewById(R.id.tickeos_edt_narrow);

        mListView = (ListView) view.findViewById(R.id.tickeos_list_candidates);
        mListView.setEmptyView(view.findViewById(R.id.tickeos_empty_view));

        ArrayList<BaseLocation> selection = mSelection;
        // Single selection gives the adapter an empty list, so no selection rows appear;
        // mSelection still holds the pick. setMaxSelection must therefore run before this method
        // for multi-selection rows to show.
        if (mMaxSelection <= 1) {
            // in single selection mode no extra header created.
            selection = new ArrayList<>();
        }

        mAdapter = new LocationAdapter(getActivity(), R.layout.tickeos_row_location, mCandidates, selection);
        mAdapter.setMyLocation(mMyLocation);
        mAdapter.setListView(mListView);
        mAdapter.setSelectionHeaderText(mTitle);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Set before the listener is attached, so it does not mark mTextChanged and postUpdate
        // shows the unfiltered local lists.
        String value = getArguments().getString(ARG_VALUE);
        if (value != null) {
            mEditText.setText(value);
        }
        mEditText.addTextChangedListener(this);

        // Fills the list for the initial state.
        postUpdate();

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling here means no response is applied after the fragment is destroyed.
        stopRequest();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The runnable is posted on the search box, which belongs to the view being destroyed.
        mEditText.removeCallbacks(mUpdateRunnable);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items that are not locations, such as headers, are ignored; rows in the selection
        // section ask for removal, all others are selected.
        Object o = mAdapter.getItem(position);
        if (o instanceof BaseLocation) {
            final BaseLocation loc = (BaseLocation) o;
            if (mAdapter.isSelection(position)) {
                askRemoveSelection(loc);
            } else {
                selectLocation(loc);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the first mVisibleHistoryCount positions are history rows; returning true consumes
        // the long click, false leaves it to normal handling.
        if (position < mVisibleHistoryCount) {
            showHistoryItemDialog((BaseLocation) parent.getItemAtPosition(position));
            return true;
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        setMyLocation(location);
    }

    @Override
    public void onLocationListLoaded(@NonNull List<BaseLocation> locationList) {
        // The list is redrawn only in local mode so that server results on screen are not
        // replaced.
        mHistoryCandidates = locationList;
        if (mMode == MODE_LOCAL) {
            refreshCurrentList();
        }
    }

    @Override
    public void onPause() {
        // Sensors and location updates are stopped here and restarted in onResume.
        mAdapter.stopSensors();
        unregisterMyLocationListener();
        super.onPause();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // ignore
    }

    @Override
    public void onProviderEnabled(String provider) {
        // ignore
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // ignore
    }

    @Override
    public void onResume() {
        super.onResume();
        EosViewUtils.setKeyboardFocus(mEditText);
        // select the whole search text once the currently queued UI work has run
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Editable text = mEditText.getText();
                Selection.setSelection(text, 0, text.length());
            }
        });

        // Restarts the delay for a pending remote request if the last input asked for one.
        repostUpdateRunnable();

        // Request location update, but only if backend allows geolocation
        // and location is set in settings and permission was granted.
        boolean locationUsageEnabled = SharedPrefs.readBoolean(getActivity(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
        // Location use defaults to enabled when the setting was never stored.
        mAdapter.setEnableLocation(locationUsageEnabled);
        mAdapter.checkEnableSensors();

        if (BackendManager.getActiveBackend().hasFeatureGeolocationStation()
                && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && locationUsageEnabled) {
            registerMyLocationListener();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The autocomplete results and mNewMode are not saved; history is reloaded from the
        // database in onCreate.
        outState.putParcelableArrayList(SAVED_LOCAL_CANDIDATES, mLocalCandidates);
        outState.putParcelable(SAVED_MYLOCATION, mMyLocation);
        outState.putBoolean(SAVED_TEXT_CHANGED, mTextChanged);
        outState.putInt(SAVED_MODE, mMode);
        outState.putInt(SAVED_MAX_SELECTION, mMaxSelection);
        outState.putParcelableArrayList(SAVED_SELECTION, mSelection);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Set boolean flag if there is currently a loading process outside of this fragment
     * going on. This flag is used when to show a busy indicator when no request for
     * a new task is issued.
     *
     * @param externalLoading true to show busy indicator when no request is running.
     *                        false to finish showing a busy indicator when no request
     *                        is running.
     */
    public void setLoadingLocalCandidates(boolean externalLoading) {
        // The bar stays visible while either a remote request or external loading is running.
        // Before the fragment is added only the flag is stored.
        mExternalLoading = externalLoading;
        if (isAdded()) {
            if (mRequestTask != null || externalLoading) {
                mProgressbarHorizontal.setVisibility(View.VISIBLE);
            } else {
                mProgressbarHorizontal.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets the list of local candidates.
     *
     * @param candidates List of candidates from external data source.
     */
    public void setLocalCandidates(ArrayList<BaseLocation> candidates) {
        // Only replaces the reference; the new candidates appear on the next refreshCurrentList,
        // for example after input or the history load.
        mLocalCandidates = candidates;
    }

    /**
     * 1 means single selection; call before onCreateView so the adapter gets the selection rows.
     */
    public void setMaxSelection(int maxSelection) {
        this.mMaxSelection = maxSelection;
    }

    /**
     * Set currently geographic location of this device retrieved by the location manager service.
     *
     * @param myLocation location of this device or null if not detected.
     */
    public void setMyLocation(Location myLocation) {
        // Stored even before the adapter exists; onCreateView then passes it on.
        mMyLocation = myLocation;
        if (mAdapter != null) {
            mAdapter.setMyLocation(myLocation);
        }
    }

    @Override
    protected void setupNavigation() {
        // Hides the navigation, shows the title as headline and reflects any external loading in
        // the progress bar.
        NavigationViewController navigation = getNavigationController();
        navigation.hide();
        navigation.setHeadline(mTitle);
        updateProgressBar(mExternalLoading, "");
    }

}
