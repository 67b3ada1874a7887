package de.rendavia.mticket;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.TransitionManager;

import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.PermissionRequiredDialog;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.NoUsernameException;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestResultErrorCallback;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.NavigationViewController;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.tickeos.mobile.android.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Scaffolding for Fragments used in tickeos
 */
public abstract class BaseFragment extends Fragment implements TConnectServerLoadedCallback, RequestResultErrorCallback {

    public static final int DEFAULT_REQUEST_CODE = 0;
    /**
     * custom request codes
     */
    public static final int REQUEST_FIRST_SUB = 24;
    private static final String TAG = "BaseFragment";
    private static final int REQUEST_CONTACT_PICKER = 20;
    private static final int REQUEST_PERM_READ_CONTACTS = 21;
    private static final int REQUEST_BUNDLED_PERMISSIONS = 22;
    private static final int REQUEST_PERMISSION_SETTINGS = 23;
    /**
     * Field pseudo request codes are this base plus the index into mFieldRequests, so the fixed
     * codes 20 to 24 can never collide with them. With three mapped requests the codes are
     * 0x02000, 0x02001 and 0x02002.
     */
    private static final int REQUEST_FIRST_FIELD = 0x02000;
    /**
     * Key for arguments passed to this fragment
     */
    public static final String ARG_FIELD =
            BaseFragment.class.getName() + ".FIELD";
    private static final String KEY_FIELD_REQUESTS =
            BaseFragment.class.getName() + ".FIELD_REQUESTS";
    private static final String KEY_ACTIVITY_RESULTS =
            BaseFragment.class.getName() + ".ACTIVITY_RESULTS";
    private static final String KEY_CONTACTS_RESULT =
            BaseFragment.class.getName() + ".CONTACTS_RESULT";
    /**
     * Key for extras of the arguments passed to this fragment
     */
    public static final String EXTRA_EXTRAS =
            BaseFragment.class.getName() + ".EXTRAS";
    /**
     * custom progress bar
     */
    public TextView mProgressbarText;
    public RelativeLayout mProgressbarHorizontal;
    protected TickeosActivity mActivity;
    private AsyncTask<?, ?, ?> mTConnectServerDBTask;
    private Timer mTimer;
    private long mLastLoginTime = -1;
    private String mLastUserName = null;
    private MobileShopAuthType mLastAuthType;
    private ArrayList<FieldRequest> mFieldRequests = null;
    private ArrayDeque<ActivityResult> mDeferredActivityResults = null;
    private Intent mContactsResult;
    private ArrayList<String> mRequiredPermissions = null;
    /**
     * The {@link AlertDialog} for showing error messages.
     **/
    private AlertDialog mDialog;

    /**
     * Abstract methods
     */
    public abstract boolean isAuthenticationRequired();

    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise the picker result is
     * parked in mContactsResult and a permission request is started, so the caller must not handle
     * the data itself.
     */
    private boolean checkContactsPermission(final Intent theData) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // no permission
            mContactsResult = theData;
            requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS },
                    REQUEST_PERM_READ_CONTACTS);
            return false;
        }
        // we have permission
        return true;
    }

    /**
     * Invoked via various code paths, stores definitive request information.
     *
     * @param theData Intent as received in {@link #onActivityResult(int, int, Intent)}.
     */
    private void handleContactsResult(final Intent theData) {
        // An empty map is treated as a lack of authorization. In that case an error dialog is
        // shown and tracked, and onContactDataReceived is not called.
        ContactDataLoader loader = new ContactDataLoader(theData.getData(), getActivity());
        HashMap<String, String> data = loader.getContactData();
        if (data.isEmpty()) {
            CustomErrorDialog.build(getActivity(), R.string.error_read_contacts_no_authorization).show();
            Tracking.getTracker().trackErrorEvent("global", getString(R.string.error_read_contacts_no_authorization));
        } else {
            this.onContactDataReceived(data);
        }
    }

    /**
     * Callback for receipt of contact data from a selected contact.
     * By default, does nothing.
     *
     * @param theData Contact data as received from {@link ContactDataLoader#getContactData()}.
     */
    protected void onContactDataReceived(HashMap<String, String> theData) {
    }

    /**
     * Callback for action triggered from within a selected {@link ViewType}.
     * By default, does nothing.
     *
     * @param theAction A string representation of the action, as received from
     *                  the generated layout structure.
     * @param theView   The view instance that triggered the action.
     */
    public void performFieldAction(final String theAction, final ViewType theView) {
        /* do nothing by default */
    }

    private void progressbarAnimation() {
        // Any running transition is ended first so that repeated progress updates do not stack
        // animations on the same parent.
        TransitionManager.endTransitions((ViewGroup) mProgressbarHorizontal.getParent());
        TransitionManager.beginDelayedTransition((ViewGroup) mProgressbarHorizontal.getParent());
    }

    /**
     * Checks whether the authentication credentials changed since the last time
     * this Fragment was on the top of the current Fragment stack.
     *
     * @return True if the user was changed or a re-login was performed since
     * this Fragment was paused. False otherwise.
     */
    protected boolean checkAuthChanged() {
        // don't care if fragment does not require authentication
        if (!isAuthenticationRequired()) {
            // Fragments that don't need a login never react to session changes.
            return false;
        }

        // not authenticated, but fragment requires it ?
        // quit fragment
        if (!MobileShopSession.isAuthenticated(getActivity())) {
            LogCat.e(TAG, "checkAuthChanged: not authenticated, but Fragment requires auth (this == " + this + ")");
            // Every fragment is removed and true is returned, so callers should stop their own
            // work after a true result.
            mActivity.getEosFragmentManager().removeFragments();
            return true;
        }

        MobileShopAuthType thisAuthType = MobileShopSession.getAuthType(getActivity());
        String thisUserName;
        try {
            thisUserName = MobileShopSession.getUsername(mActivity);
        } catch (NoUsernameException nue) {
            LogCat.e(TAG, nue.getMessage());
            // A missing username is compared as an empty string, so it matches a previous empty or
            // missing name only through equals.
            thisUserName = "";
        }
        // only compare if onPause() was called, otherwise there is no reference data
        if (mLastLoginTime > -1L) {
            // A change counts only when both the old and new auth types are non-anonymous. A later
            // login timestamp alone is not enough: the username must also differ.
            if (mLastAuthType != MobileShopAuthType.ANONYMOUS &&
                    thisAuthType != null && thisAuthType != MobileShopAuthType.ANONYMOUS) {
                // user changed or re-login was performed in the meantime
                if (MobileShopSession.getLoginTimestamp(mActivity) > mLastLoginTime &&
                        !thisUserName.equals(mLastUserName)) {
                    LogCat.e(TAG, "checkAuthChanged: user changed / relogin performed while Fragment was in background (this == " + this + ")");
                    mActivity.getEosFragmentManager().removeFragments();
                    return true;
                }
            }
        }
        // If we came here, the authType and userName did not change
        return false;
    }

    /**
     * Results are queued in arrival order and later played back through
     * replayDeferredActivityResults. They survive rotation through onSaveInstanceState.
     */
    public void deferActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDeferredActivityResults == null) {
            mDeferredActivityResults = new ArrayDeque<>();
        }
        mDeferredActivityResults.add(new ActivityResult(requestCode, resultCode, data));
    }

    /**
     * Delivers a result to the target Fragment.
     *
     * @param resultCode Result code.
     * @param data       Optional Intent to deliver to the target Fragment with
     *                   the addition of ARG_FIELD and EXTRA_EXTRAS extras.
     */
    public void deliverResult(int resultCode, Intent data) {
        // Without a target fragment the result is dropped and only a warning is logged.
        if (getTargetFragment() != null) {
            // If there is fragment argument, pass it along too
            final Parcelable extra = (getArguments() != null) ? getArguments().getParcelable(ARG_FIELD) : null;
            if (extra != null) {
                // An Intent is created only if there is an extra to carry, so data stays null when
                // neither ARG_FIELD nor EXTRA_EXTRAS is present.
                if (data == null) {
                    data = new Intent();
                }
                data.putExtra(ARG_FIELD, extra);
            }
            // If there are any extras, pass them along too
            final Parcelable extras = (getArguments() != null) ? getArguments().getParcelable(EXTRA_EXTRAS) : null;
            if (extras != null) {
                if (data == null) {
                    data = new Intent();
                }
                data.putExtra(EXTRA_EXTRAS, extras);
            }
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        } else {
            LogCat.w(TAG, "deliverResult: target fragment is not set");
        }
    }

    public EosFragmentManager getEosFragmentManager() {
        return mActivity.getEosFragmentManager();
    }

    public NavigationViewController getNavigationController() {
        if (mActivity == null) return null;
        return mActivity.getNavigationController();
    }

    /**
     * Checks if argument bundle was attached and provides the current instance
     * as property.
     *
     * @return True if arguments are available for this instance, otherwise false.
     */
    protected boolean hasArguments() {
        return null != getArguments();
    }

    /**
     * Returns the arguments Bundle of this Fragment, creating and setting it
     * if there is none yet.
     * Use this after instantiating the fragment.
     *
     * @return The arguments Bundle
     */
    public Bundle initArguments() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    /**
     * Instantiates arguments if not given while instantiating fragment
     */
    protected void instantiateArguments() {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
    }

    /**
     * Loads all available TConnectServerObjects
     */
    public void loadTConnectServerFromDB() {
        // A running load is cancelled before a new one starts, so only the latest task reports to
        // onTConnectServerLoaded.
        if (mTConnectServerDBTask != null) {
            mTConnectServerDBTask.cancel(true);
        }
        // Without an attached context nothing is loaded and no callback follows.
        if (getContext() != null) {
            mTConnectServerDBTask = new TConnectServerDBTask(this, getContext().getApplicationContext()).execute();
        }
    }

    /**
     * Installs a new request mapping for the input tuple <span>(identifier, request)</span>,
     * and returns a pseudo request code to use with {@link #startActivityForResult(Intent, int)}.
     * <p>
     * If a result arrives with such a pseudo request code,
     * {@link #onActivityResult(int, int, Intent)} calls
     * {@link #onFieldActivityResult(FieldIdentifier, int, int, Intent)}
     * with the input identifier tuple and the result data.
     * </p>
     * <p>
     * Any other request code is passed on to the super-method with result and result data as is.
     * </p>
     *
     * @param identifier The identifier of the Field.
     * @param request    The request code of the Field.
     * @return The pseudo request code for this tuple.
     */
    public int mapRequest(FieldIdentifier identifier, int request) {
        if (mFieldRequests == null) {
            mFieldRequests = new ArrayList<>();
        }
        int index;
        FieldRequest fieldRequest = new FieldRequest(identifier, request);
        // An identical (identifier, request) pair reuses its existing index, so repeated calls
        // return the same code. The list only grows and is never shrunk, which keeps issued codes
        // valid.
        if ((index = mFieldRequests.indexOf(fieldRequest)) < 0) {
            index = mFieldRequests.size();
            mFieldRequests.add(fieldRequest);
        }
        return REQUEST_FIRST_FIELD + index;
    }

    /**
     * Registers a permission to be requested with the next call of
     * {@link #requestRequiredPermissionsNow()}.
     *
     * @param perm The Permission that should be requested.
     */
    public void notifyFieldPermissionRequired(String perm) {
        if (mRequiredPermissions == null) {
            mRequiredPermissions = new ArrayList<>();
        }
        // Duplicates are ignored, so each permission is requested at most once per batch.
        if (!mRequiredPermissions.contains(perm)) {
            mRequiredPermissions.add(perm);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        switch (requestCode) {
            case REQUEST_CONTACT_PICKER:
                if (resultCode == Activity.RESULT_OK && checkContactsPermission(data)) {
                    // if there is a permission, handle the data
                    handleContactsResult(data);
                }
                break;
            case REQUEST_PERMISSION_SETTINGS:
                // This handles the return from the app settings screen opened by the explanation
                // dialog. The parked contact is replayed only if the permission is now granted,
                // and it is discarded either way.
                if (mContactsResult != null) {
                    final Intent replay = mContactsResult;
                    mContactsResult = null;
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        // all permissions granted
                        handleContactsResult(replay);
                    }
                }
                break;
            default:
                // check if we are dealing with a request mapped earlier on
                int mapped = requestCode - REQUEST_FIRST_FIELD;
                int maxRequests = (mFieldRequests == null) ? 0 : mFieldRequests.size();
                if (mapped < 0 || mapped >= maxRequests || mFieldRequests == null) {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                // deliver result back to field
                FieldRequest req = mFieldRequests.get(mapped);
                this.onFieldActivityResult(req.getIdent(), req.getCode(), resultCode, data);
        }
    }

    @Override
    public void onAttach(final Context theContext) {
        super.onAttach(theContext);

        // Fails fast, because mActivity is dereferenced throughout without further checks.
        if (!(theContext instanceof TickeosActivity)) {
            throw new RuntimeException("Activity must be of Type TickeosActivity");
        }

        mActivity = (TickeosActivity) theContext;
    }

    @Override
    public void onCreate(Bundle aState) {
        super.onCreate(aState);

        if (null != aState) {
            // restore contacts result after rotation
            mContactsResult = aState.getParcelable(KEY_CONTACTS_RESULT);
            // This restores the mapping table so that pseudo request codes issued before
            // recreation still resolve to their field.
            mFieldRequests = aState.getParcelableArrayList(KEY_FIELD_REQUESTS);
            Parcelable[] results = aState.getParcelableArray(KEY_ACTIVITY_RESULTS);
            if (results != null && results.length > 0) {
                mDeferredActivityResults = new ArrayDeque<>();
                for (Parcelable e : results) {
                    mDeferredActivityResults.add((ActivityResult) e);
                }
            }
        }
    }

    @Override
    public void onError(final HttpResponseStatus status) {
        // getNavigationController returns null when mActivity is null, so this assumes the
        // fragment is attached.
        getNavigationController().setButtonEnabled(true);

        // Enable Fields and Buttons when an error occurred
        if (getEosFragmentManager() != null) {
            final Fragment fragment = getEosFragmentManager().getFragment("ProductFragment");
            if (fragment != null && fragment.isVisible()) {
                if (fragment instanceof ProductFragment) {
                    ((ProductFragment) fragment).setViewsDisabledTemporary(false);
                } else if (fragment instanceof ExternalProductFragment) {
                    ((ExternalProductFragment) fragment).setViewsDisabledTemporary(false);
                }
            }
        }

        // Only one error dialog is shown at a time. Further errors arriving while it is visible
        // are neither shown nor tracked.
        if (mDialog == null || !mDialog.isShowing()) {
            if (getContext() != null) {
                mDialog = CustomErrorDialog.build(getContext(), status).show();
                Tracking.getTracker().trackErrorEvent("global",
                        CustomErrorDialog.getMessage(getContext(), status, null).toString());
            }
        }
    }

    /**
     * Intermediate method for handling target results from {@link #startActivityForResult(Intent, FieldIdentifier, int)}
     * Gets called from {@link #onActivityResult(int, int, Intent)}.
     *
     * @param identifier Identifier of the Field which launched the original Intent.
     * @param request    Request code used to launch the original Intent.
     * @param result     Original result returned by the child Activity.
     * @param data       Original result data as delivered by the child Activity in onActivityResult.
     */
    public void onFieldActivityResult(final FieldIdentifier identifier, final int request,
                                      final int result, final Intent data) {
        LogCat.w(TAG, "onFieldActivityResult: unhandled result: ident=" + identifier + " code=" + request);
    }

    /**
     * Save the current time when paused to compare in onResume()
     */
    @Override
    public void onPause() {
        // This records the reference data that checkAuthChanged compares against on resume.
        // Setting mLastLoginTime above -1 turns that comparison on.
        mLastLoginTime = System.currentTimeMillis();
        try {
            // If there is no username, the previous mLastUserName is kept unchanged.
            mLastUserName = MobileShopSession.getUsername(getContext());
        } catch (NoUsernameException nue) {
            LogCat.e(TAG, nue.getMessage());
        }
        mLastAuthType = MobileShopSession.getAuthType(getContext());

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERM_READ_CONTACTS:
                // An empty grantResults array, as with a cancelled request, is treated as a denial
                // and shows the explanation dialog.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mContactsResult != null) {
                        final Intent replay = mContactsResult;
                        mContactsResult = null;
                        handleContactsResult(replay);
                    }
                } else {
                    // show explanation dialog
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.tickeos_title_need_permission_contacts)
                            .setMessage(R.string.tickeos_msg_permission_required_fillwithcontactdata)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling or pressing negative drops the parked contact.
                                    // Only the settings path keeps it for
                                    // REQUEST_PERMISSION_SETTINGS.
                                    mContactsResult = null;
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mContactsResult = null;
                                        }
                                    })
                            .setPositiveButton(R.string.dialog_settings,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivityForResult(PermissionRequiredDialog.createAppSettingsIntent(getContext()),
                                                    REQUEST_PERMISSION_SETTINGS);
                                        }
                                    })
                            .show();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Check if the authentication credentials have changed between now and the
     * last onPause() call.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkAuthChanged();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle aState) {
        super.onSaveInstanceState(aState);
        aState.putParcelableArrayList(KEY_FIELD_REQUESTS, mFieldRequests);
        aState.putParcelable(KEY_CONTACTS_RESULT, mContactsResult);
        // Only a non-empty queue is saved. onCreate treats an absent or empty array as no deferred
        // results.
        if (mDeferredActivityResults != null && mDeferredActivityResults.size() > 0) {
            aState.putParcelableArray(KEY_ACTIVITY_RESULTS,
                    mDeferredActivityResults.toArray(new ActivityResult[mDeferredActivityResults.size()]));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setupNavigation();
    }

    @Override
    public void onStop() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onStop();
    }

    /**
     * Callback for getTConnectServerObjects from the DBThread, get called from
     * {@link TConnectServerDBTask}
     *
     * @param tConnectServers A List possible wrapped into an implementing Class
     *                        of all available TConnectServers
     */
    @Override
    public void onTConnectServerLoaded(final List<TConnectServer> tConnectServers) {
        // now replace the content
        getEosFragmentManager().showWebViewLogin(mActivity, this, tConnectServers);
    }

    public void purgeDeferredActivityResults() {
        if (mDeferredActivityResults != null) {
            mDeferredActivityResults = null;
        }
    }

    /**
     * Replays all deferred activity results, removing them from the queue.
     */
    public void replayDeferredActivityResults() {
        if (mDeferredActivityResults != null) {
            // Only the entries present at the start are replayed. Results deferred during replay
            // stay queued and trigger the warning below.
            for (int i = mDeferredActivityResults.size(); i > 0; --i) {
                // use Deque as FIFO
                ActivityResult result = mDeferredActivityResults.remove();
                this.onActivityResult(result.getRequestCode(), result.getResultCode(),
                        result.getData());
            }
            if (mDeferredActivityResults.size() > 0) {
                LogCat.w(TAG, "replayDeferredActivityResults: results were deferred while replay");
            }
        }
    }

    /**
     * Requests all registered permissions at once and clears the list of
     * registered permissions.
     */
    public void requestRequiredPermissionsNow() {
        if (mRequiredPermissions != null && mRequiredPermissions.size() > 0) {
            // The list is cleared before the request, so registrations made afterwards form a new
            // batch.
            String[] mPermissions = mRequiredPermissions.toArray(new String[mRequiredPermissions.size()]);
            mRequiredPermissions.clear();
            requestPermissions(mPermissions, REQUEST_BUNDLED_PERMISSIONS);
        }
    }

    /**
     * This method takes care of the global navigation style of this fragment
     * <p>
     * If you overwrite this method, make sure to manage the navigation state
     * of NavigationViewController and or super.setupNavigation() by yourself
     * </p>
     */
    protected void setupNavigation() {
        // reset all globals
        getNavigationController().showDivider();
        getNavigationController().resetActionBarElevation();
    }

    /**
     * Call intent to provide a method for choosing a defined contact data.
     * Starts the process of receiving the wanted contact data in
     * {@link BaseFragment#onActivityResult(int, int, Intent)} with the request code
     * {@link #REQUEST_CONTACT_PICKER}, where the contacts permission is checked
     * and requested if not granted. A denied permission is handled in
     * {@link BaseFragment#onRequestPermissionsResult(int, String[], int[])}.
     */
    public void showContactPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        try {
            startActivityForResult(intent, REQUEST_CONTACT_PICKER);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), R.string.tickeos_no_such_activity, Toast.LENGTH_SHORT).show();
        }
    }

    public void startActivityForResult(Intent intent, FieldIdentifier identifier, int code) {
        startActivityForResult(intent, mapRequest(identifier, code));
    }

    /**
     * Starts a fragment going to be placed on the content area infront of this
     * fragment. This also sets the target fragment of that childFragment so
     * deliverResult works instantly. Use this method to deliver back the result
     * later on from the created Fragment via deliverResult.
     *
     * @param settingsFragment Instantiated Fragment to open in the content area.
     * @param tag              Tag for the fragment.
     */
    public void startFragment(Fragment settingsFragment, String tag) {
        // set target fragment (this) to provide the same function for all fragments
        if (settingsFragment.getTargetFragment() == null) {
            // An existing target is kept. The target request code is always 0, which is
            // DEFAULT_REQUEST_CODE.
            settingsFragment.setTargetFragment(this, 0);
        }
        // show fragment
        mActivity.getEosFragmentManager()
                .performFragmentTransaction(settingsFragment, tag);
    }

    public void updateProgressBar(final boolean show, final String text) {
        if (mProgressbarText != null) {
            // Posting to the view runs the update on the UI thread, so this method can be called
            // from any thread.
            mProgressbarText.post(new Runnable() {

                @Override
                public void run() {
                    // Text that is null or has no visible characters hides the label rather than
                    // showing blank text.
                    if (text != null && TextUtils.isGraphic(text)) {
                        mProgressbarText.setText(text);
                        mProgressbarText.setVisibility(View.VISIBLE);
                    } else {
                        mProgressbarText.setVisibility(View.GONE);
                    }
                }
            });
        }

        if (mProgressbarHorizontal != null) {
            mProgressbarHorizontal.post(new Runnable() {

                @Override
                public void run() {
                    progressbarAnimation();

                    if (show) {
                        mProgressbarHorizontal.setVisibility(View.VISIBLE);
                    } else {
                        mProgressbarHorizontal.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

}
