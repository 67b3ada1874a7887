/*
 * Shows a form for linking an external entitlement. It fetches a field layout from the server,
 * builds one LayoutBlockView per layout block and sends the entered values back in a link request.
 * recomputeBlockViews is the only place that creates the GeneralFieldHandler, and it then applies
 * state that was waiting for it: earlier input, saved instance state, queued errors and deferred
 * activity results. The send button is disabled by setupNavigation until a handler exists. A send
 * locks the window until the link listener or onPause lifts the lock, and a successful link shows
 * an info dialog and starts a silent ticket sync.
 */
package de.rendavia.mticket.fragment.linkexternal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomDialog;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.CustomInfoDialog;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.linkexternal.ExternalEntitlementFieldsResponse;
import de.rendavia.mticket.model.linkexternal.ExternalEntitlementResponse;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.linkexternal.ExternalEntitlementFieldsRequest;
import de.rendavia.mticket.request.linkexternal.LinkExternalEntitlmentRequest;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.GeneralFieldHandler;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinkExternalEntitlementFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "LinkExternalEntitlementFragment";

    /**
     * Key for the parcelable ExternalEntitlementFieldsResponse, used both in the fragment
     * arguments and in saved instance state.
     */
    public static final String KEY_EXTERNAL_ENTITLEMENT = LinkExternalEntitlementFragment.class.getName() + ".EXTERNAL_ENTITLEMENT";
    /**
     * Argument key for a list of ValidationError; onCreate reads it and recomputeBlockViews
     * applies it once a field handler exists.
     */
    public static final String KEY_VALIDATION_ERRORS = "errors";
    /**
     * Saved-state flag, written only when a field handler existed at save time, so onCreate keeps
     * the bundle for restoreInstanceState only then.
     */
    private static final String KEY_HAVE_FIELDHANDLER = LinkExternalEntitlementFragment.class.getName() + ".HAVE_FIELDHANDLER";

    /**
     * True between onStart and onStop; activity results reach the field handler directly only
     * while this is set, otherwise they are deferred.
     */
    private boolean mStarted;
    private List<LayoutBlockView> mBlockViews = new ArrayList<LayoutBlockView>();

    private ProgressBar mProgressBar;
    private TextView mProgressText;

    private ExternalEntitlementFieldsResponse mFieldsResponse;
    private LinearLayout mInflationArea;
    private FieldHandler mFieldHandler;
    /**
     * Holds only the link request task, so onPause can cancel it; fields requests are not stored
     * here.
     */
    private de.rendavia.ticketkauf.service.HttpRequestTask<?> mRequestTask;

    /**
     * Saved state waiting for the field handler; recomputeBlockViews consumes it once and then
     * clears it.
     */
    private Bundle mSavedInstanceState;

    /**
     * Last values read from the form, captured on send and in onPause; used to refill the fields
     * after the views are rebuilt.
     */
    private JsonObject mLinkRequestJson;

    private HashMap<String, String> mExternalEntitlement = null;

    private final de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<ExternalEntitlementFieldsResponse> mGetFieldsListener = new de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<ExternalEntitlementFieldsResponse>() {

        @Override
        public void onRequestResult(final RequestResult<ExternalEntitlementFieldsResponse> result) {
            // Results that arrive after the fragment stopped being visible are dropped, including
            // the progress reset below.
            if (!isVisible()) return;
            updateProgressBar(false, "");

            if (result.getResponse() != null) {
                final HttpResponseStatus httpResponseStatus = result
                        .getResponse().getHttpResponseStatus();
                if (httpResponseStatus.getStatusCode() == HttpResponseStatus.OK) {
                    mFieldsResponse = result.getData();
                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        // Writing the response into the arguments lets a recreated fragment read
                        // it in onCreate, and onSaveInstanceState then skips storing it a second
                        // time.
                        bundle.putParcelable(KEY_EXTERNAL_ENTITLEMENT, mFieldsResponse);
                    }
                    recomputeBlockViews();

                } else {
                    // got http response code != 200
                    final AlertDialog.Builder errorDialog = CustomErrorDialog
                            .build(mActivity, httpResponseStatus);
                    CustomDialog.setDefaultButton(errorDialog, R.string.dialog_set,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                    // Confirming the error dialog leaves this screen, since the
                                    // form cannot be built without a successful fields response.
                                    getFragmentManager().popBackStack();
                                }
                            }).show();
                    Tracking.getTracker().trackErrorEvent("global",
                            CustomErrorDialog.getMessage(getActivity(),
                                    httpResponseStatus, null).toString());

                }
            } else {
                // No response object at all, as opposed to a non-200 status, leads to a dialog
                // that offers a retry of the fields request.
                showReceiveExternalEntitlementDialog();
            }
        }

        @Override
        public void onAuthRequired() {
        }
    };

    private final de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<ExternalEntitlementResponse> LinkExternalEntitlementListener = new de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<ExternalEntitlementResponse>() {
        @Override
        public void onAuthRequired() {
            // nothing to do
        }

        @Override
        public void onRequestResult(final RequestResult<ExternalEntitlementResponse> responseTask) {
            // Checked before anything else, so the window flags and the button state set in
            // executeSendRequest are only reset here while the fragment is visible; onPause resets
            // them when it cancels the request.
            if (!isVisible()) {
                // this fragment is not visible anymore.
                return;
            }
            updateProgressBar(false, "");
            WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
            getNavigationController().setButtonEnabled(true);
            // The progress bar, window flags and button were already reset above, so returning
            // here leaves the form usable again.
            if (responseTask.getResponse() == null) {
                LogCat.e(TAG, "onRequestResult: password change reponse is null");
                return; // nothing to do
            }

            final HttpResponseStatus httpResponseStatus = responseTask
                    .getResponse().getHttpResponseStatus();

            // Without parsed data there are no field errors to show, so the HTTP status alone
            // decides the message of the error dialog.
            if (responseTask.getData() == null) {
                final AlertDialog.Builder errorDialog = CustomErrorDialog
                        .build(mActivity, httpResponseStatus);
                errorDialog.show();
                Tracking.getTracker().trackErrorEvent("global",
                        CustomErrorDialog.getMessage(getActivity(),
                                httpResponseStatus, null).toString());
                return;
            }

            final ExternalEntitlementResponse response = responseTask.getData();
            // A 200 status with validation errors is also handled here as a failure rather than as
            // a successful link.
            if (httpResponseStatus.getStatusCode() != HttpResponseStatus.OK || response.hasErrors()) {
                // request failed or the server returned validation errors for the fields
                if (mFieldHandler != null && response.hasErrors()) {
                    mFieldHandler.setErrors(response.getErrors());
                } else {
                    final AlertDialog.Builder errorDialog = CustomErrorDialog
                            .build(mActivity, httpResponseStatus);
                    errorDialog.show();
                    Tracking.getTracker().trackErrorEvent("global",
                            CustomErrorDialog.getMessage(getActivity(),
                                    httpResponseStatus, null).toString());
                }
                return;
            }

            // successfully linked the external entitlement
            String message = getString(R.string.external_entitlement_successful_msg);

            AlertDialog.Builder infoDialog = CustomInfoDialog
                    .build(mActivity)
                    .setMessage(message)
                    .setTitle(getString(R.string.external_entitlement_successful_title));

            CustomDialog
                    .setDefaultButton(infoDialog,
                            R.string.dialog_set,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int which) {
                                    // The only button of the success dialog hands over to
                                    // showFragmentAfterPurchase(false) on the activity's fragment
                                    // manager.
                                    mActivity.getEosFragmentManager().showFragmentAfterPurchase(false);
                                }
                            })
                    .show();

            // Starts a ticket sync so the newly linked entitlement appears. The value true is
            // passed as silent.
            startTicketSyncService(true);
        }
    };

    /**
     * Errors from the arguments waiting for the field handler; cleared after they are applied
     * once.
     */
    private ArrayList<ValidationError> mErrorsToShow = null;

    public LinkExternalEntitlementFragment() {
        initArguments();
    }

    /**
     * Creates a sendable json data object from user input of the current screen.
     */
    private JsonObject createDataSendRequestJson() {
        // With no field handler yet, an empty JSON object is returned.
        final JsonObject jsonData = new JsonObject();
        if (mFieldHandler != null) {
            mFieldHandler.putFieldValues(jsonData, false, false);
        }
        return jsonData;
    }

    private void executeFieldsRequest() {
        // Both the small progress indicator and the big loading bar are shown; the big one is
        // hidden in recomputeBlockViews once the field views are built.
        updateProgressBar(true, "");
        showBigProgressBar();
        executeRequest(new ExternalEntitlementFieldsRequest(mActivity), mGetFieldsListener);
    }

    /**
     * Wraps the request in a new HttpRequestTask for each call, starts it, and returns the task so
     * the caller can keep it for cancelling.
     */
    private <T> de.rendavia.ticketkauf.service.HttpRequestTask<T> executeRequest(
            BaseHttpRequest<T> request,
            final de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<T> listener) {
        final de.rendavia.ticketkauf.service.HttpRequestTask<T> task = new de.rendavia.ticketkauf.service.HttpRequestTask<T>(
                listener);
        task.execute(request);
        return task;
    }

    /**
     * Sends the link request containing the given field values.
     *
     * @param data The field values to send.
     */
    private void executeSendRequest(JsonObject data) {
        // disable button and tell the user that the request has started:
        getNavigationController().setButtonEnabled(false);
        // Blocks touch input on the window until the listener or onPause clears the flag, so the
        // form can't be changed while the request runs.
        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
        updateProgressBar(true, getString(R.string.dialog_progress_wait_message_customer_data));
        // The task is kept in mRequestTask so onPause can cancel it while it is running.
        mRequestTask = executeRequest(new LinkExternalEntitlmentRequest(mActivity, data), LinkExternalEntitlementListener);
    }

    private void finishFragment() {
        getFragmentManager().popBackStack();
        deliverResult(Activity.RESULT_OK, new Intent());
    }

    /**
     * Rebuilds the field views only when a fields response exists and the inflation area holds no
     * views yet (the first build, or a new view after the old one was destroyed), so repeated calls
     * from onStart or a fields result keep the views the user is already editing. After that, this
     * method only reapplies pending state: earlier input, an external entitlement prefill, saved
     * instance state, deferred activity results and queued errors (once the handler exists).
     */
    private void recomputeBlockViews() {
        // For example, the first call with a response of three layout blocks builds three views
        // and a new handler; a later call finds three children in the area and skips this block.
        if (mFieldsResponse != null && mInflationArea.getChildCount() <= 0) {
            mBlockViews.clear();
            for (BaseLayoutBlock block : mFieldsResponse.getLayoutBlocks()) {
                mBlockViews.add(new LayoutBlockView(mActivity, block, this, false));
            }
            mInflationArea.removeAllViews();
            for (LayoutBlockView view : mBlockViews) {
                mInflationArea.addView(view);
            }
            hideBigProgressBar();

            // The handler is built over the same view list that was just added to the layout, so
            // it reads and writes the visible fields.
            mFieldHandler = new GeneralFieldHandler(mActivity, mBlockViews, null);
        }

        if (mFieldHandler != null && mLinkRequestJson != null) {
            // Pre-fill fields with previously entered values
            mFieldHandler.fillFields(mLinkRequestJson);
        }

        // The prefill map is turned into a JsonObject with Gson and written only into the block
        // named "external_entitlement", then cleared so it is used once.
        if (mExternalEntitlement != null) {
            JsonObject jsonObject = GsonUtils.getGson().toJsonTree(mExternalEntitlement).getAsJsonObject();
            mFieldHandler.fillFieldsInBlock(jsonObject, "external_entitlement", true);
            mExternalEntitlement = null;
        }

        // Runs after the fills above, so whatever restoreInstanceState sets is applied last; the
        // bundle is cleared so it is restored only once.
        if (mFieldHandler != null && mSavedInstanceState != null) {
            mFieldHandler.restoreInstanceState(mSavedInstanceState);
            mSavedInstanceState = null;
        }

        // Deferred results are replayed only while started; if no handler exists by then they are
        // purged.
        if (mStarted) {
            if (mFieldHandler != null) {
                replayDeferredActivityResults();
            } else {
                purgeDeferredActivityResults();
            }
        }
        // A handler created after onResume already ran gets its onResume call here instead.
        if (isResumed() && mFieldHandler != null) {
            mFieldHandler.onResume();
        }

        if (mErrorsToShow != null && mFieldHandler != null) {
            setErrors(mErrorsToShow);
            mErrorsToShow = null;
        }

        // Enabling the send button here means it stays disabled until a handler exists; with
        // neither handler nor response, the fields are fetched.
        if (mFieldHandler != null) {
            getNavigationController().setButtonEnabled(true);
        } else {
            if (mFieldsResponse == null) {
                executeFieldsRequest();
            }
        }
    }

    /**
     * Retry dialog for a missing fields response: the positive button fetches again, while
     * cancelling or the negative button leaves the screen.
     */
    private void showReceiveExternalEntitlementDialog() {
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.error_external_entitlement_title)
                .setMessage(R.string.error_external_entitlement_msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getEosFragmentManager().popBackStack();
                    }
                })
                .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executeFieldsRequest();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getEosFragmentManager().popBackStack();
                    }
                })
                .show();

        Tracking.getTracker().trackErrorEvent("global",
                getString(R.string.error_external_entitlement_msg));
    }

    /**
     * Hides the big loading bar and its text.
     */
    public void hideBigProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressText.setVisibility(View.GONE);
    }

    @Override
    public void notifyFieldPermissionRequired(String requestedPermission) {
        super.notifyFieldPermissionRequired(requestedPermission);

        // Required permissions are requested at once only while resumed; otherwise only the base
        // class handling runs.
        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both a handler and the started state are needed; the base class sees the result only on
        // this direct path.
        if (mFieldHandler != null && mStarted) {
            mFieldHandler.onActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // keep the result until the field handler exists and the fragment is started
            deferActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(final View view) {
        // Focus is cleared on whatever view holds it before the field values are checked and read.
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
        // hasLocalErrors(true) runs the local checks; when it reports errors nothing is sent and
        // no input is captured.
        if (mFieldHandler != null && !mFieldHandler.hasLocalErrors(true)) {
            // The captured values are also kept so the fields can be refilled if the views are
            // rebuilt.
            mLinkRequestJson = createDataSendRequestJson();
            executeSendRequest(mLinkRequestJson);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (savedInstanceState != null) {
            // The saved bundle is kept for later only when a field handler existed at save time.
            if (savedInstanceState.getBoolean(KEY_HAVE_FIELDHANDLER)) {
                mSavedInstanceState = savedInstanceState;
            }
            // A response from saved state takes precedence; the arguments are read only when the
            // saved state held none.
            mFieldsResponse = savedInstanceState.getParcelable(KEY_EXTERNAL_ENTITLEMENT);
        }
        if (bundle != null && mFieldsResponse == null) {
            mFieldsResponse = bundle.getParcelable(KEY_EXTERNAL_ENTITLEMENT);
        }
        if (bundle != null) {
            // Validation errors passed in the arguments are queued until the field handler exists.
            mErrorsToShow = bundle.getParcelableArrayList(KEY_VALIDATION_ERRORS);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The main info item is removed from the menu on this screen.
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Views are only looked up here; the form itself is built later in recomputeBlockViews
        // once a fields response exists.
        View view = inflater.inflate(R.layout.fragment_link_external_entitlement, container, false);
        mInflationArea = (LinearLayout) view.findViewById(R.id.tickeos_external_inflation_area);

        mProgressBar = (ProgressBar) view.findViewById(R.id.tickeos_progressbar_big_bar);
        mProgressText = (TextView) view.findViewById(R.id.tickeos_progressbar_big_text);

        // These progress fields are not declared in this class; they are inherited and set from
        // this layout.
        mProgressbarHorizontal = (RelativeLayout) view
                .findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view
                .findViewById(R.id.progressbar_text);

        return view;
    }

    @Override
    public void onFieldActivityResult(final FieldIdentifier identifier,
                                      final int requestCode, final int resultCode, final Intent data) {

        // Results for single fields are ignored while no handler exists.
        if (mFieldHandler != null) {
            mFieldHandler.onFieldActivityResult(identifier, requestCode, resultCode, data);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Capturing the input here makes onStart take the recompute path on return and refill the
        // fields.
        mLinkRequestJson = createDataSendRequestJson();
        // A running link request is cancelled. Its listener also ignores results once the fragment
        // is no longer visible. A cancelled request never answers, so the lock from
        // executeSendRequest is lifted here.
        if (mRequestTask != null && mRequestTask.getStatus() == AsyncTask.Status.RUNNING) {
            // Cancelling means the listener never answers, so the progress, window flags and
            // button are reset here instead.
            mRequestTask.cancel(true);
            updateProgressBar(false, "");
            WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
            getNavigationController().setButtonEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFieldHandler != null) {
            mFieldHandler.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The response is stored in the saved state only when the arguments don't already hold it,
        // since onCreate reads the arguments as a fallback.
        if (getArguments().getParcelable(KEY_EXTERNAL_ENTITLEMENT) == null) {
            outState.putParcelable(KEY_EXTERNAL_ENTITLEMENT, mFieldsResponse);
        }

        if (mFieldHandler != null) {
            // Flag read by onCreate to decide whether this bundle is restored into the next
            // handler.
            outState.putBoolean(KEY_HAVE_FIELDHANDLER, true);
            mFieldHandler.saveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // With captured input, recomputeBlockViews decides everything, including a fetch when no
        // response exists yet.
        if (mLinkRequestJson != null) {
            recomputeBlockViews();
        } else {
            if (mFieldsResponse == null) {
                // there is no response saved, so fetch it now
                executeFieldsRequest();
            } else {
                // a response is already available, so rebuild the views from it
                recomputeBlockViews();
            }
        }

        // Set after recomputeBlockViews, so a recompute inside onStart purges or replays nothing;
        // the replay on the next line covers activity results that arrived while stopped.
        mStarted = true;
        replayDeferredActivityResults();
    }

    @Override
    public void onStop() {
        // Cleared before the base class stops, so later activity results are deferred instead of
        // sent to the handler.
        mStarted = false;
        super.onStop();
    }

    /**
     * Applies a list of field errors (received from API) to the field handler. See {@link FieldHandler#setErrors(List)}.
     *
     * @param errors The validation errors from API.
     */
    public void setErrors(List<ValidationError> errors) {
        // Requires a field handler; in this class it is called only from recomputeBlockViews after
        // that check.
        mFieldHandler.setErrors(errors);
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().show();
        getNavigationController().setHeadline(getString(R.string.tickeos_option_login_description));
        getNavigationController().updateButton(getString(R.string.btn_send), this);
        // Starts disabled; recomputeBlockViews enables the button once the field handler exists.
        getNavigationController().setButtonEnabled(false);
    }

    public void showBigProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.VISIBLE);
        // The big bar always shows the fields-loading text, since it is only shown by
        // executeFieldsRequest.
        mProgressText.setText(R.string.progress_external_entitlement_load_fields);
    }

    /**
     * Starts a ticket sync through TickeosLibraryInternal.syncTickets with the given silent value
     * and the two fixed flags false and true, returning its result.
     */
    protected boolean startTicketSyncService(boolean silent) {
        return TickeosLibraryInternal.syncTickets(
                getActivity(),
                silent,
                false,
                true
        );
    }

    @Override
    public boolean isAuthenticationRequired() {
        // This screen always reports that the user must be authenticated.
        return true;
    }
}
