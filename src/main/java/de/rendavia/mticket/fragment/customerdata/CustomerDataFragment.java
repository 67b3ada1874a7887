/*
 * Shows a form of customer data fields defined by the backend, lets the user fill it by hand or
 * from a picked contact, and saves it. onCreate takes the field definitions from saved state or
 * arguments, and onCreateView either builds the form from them or fetches them with a
 * CustomerDataFieldsRequest whose listener stores the result and rebuilds. recomputeBlockViews
 * turns the layout blocks into views and a GeneralFieldHandler, then pushes into it, in order, the
 * values entered earlier, picked contact data, saved view state, deferred activity results and
 * validation errors. A save checks the fields locally, serialises them into
 * mCustomerDataSendRequestJson and sends a CustomerDataSaveRequest. Its listener shows field
 * errors, a suggestion dialog or a backend message, or pops the fragment and returns username and
 * password as the result. Contact data and activity results that arrive before the fragment is
 * started or has a field handler are held back and delivered once both exist.
 */
package de.rendavia.mticket.fragment.customerdata;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ContactDataLoader;
import de.rendavia.mticket.CustomDialog;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.CustomInfoDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtils;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.model.customer.CustomerDataFieldsResponse;
import de.rendavia.mticket.model.customer.CustomerDataSaveResponse;
import de.rendavia.mticket.model.customer.Suggestion;
import de.rendavia.mticket.model.customer.SuggestionOptionParameter;
import de.rendavia.mticket.model.price.LayoutFieldIdentification;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerDataFieldsRequest;
import de.rendavia.mticket.request.customer.CustomerDataSaveRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.GeneralFieldHandler;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewTypeProfileImage;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Customer Data Fragment
 */
public class CustomerDataFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        LayoutFieldView.OnFieldValueChangedListener, TickeosActivity.OnBackPressedListener {
    /**
     * Log tag for the auth callback and the camera permission result log.
     */
    public static final String TAG = "CustomerDataFragment";

    /**
     * Internal LayoutFieldIdentifications to support the different identifiers of the photo field
     */
    private static final LayoutFieldIdentification[] IDENTS_PHOTO = new LayoutFieldIdentification[]{
            new FieldIdentifier(null, "customer_photo", "photo"),
            new FieldIdentifier(null, "customer", "photo"),
            new FieldIdentifier(null, "fields", "photo")
    };

    /**
     * Keys for the result intent extras
     */
    public static final String
            ARG_USERNAME = "customerUsername",
            ARG_PASSWORD = "customerPassword";
    /**
     * Bundle key for validation errors as {@link ArrayList<ValidationError>} for the
     * {@link CustomerDataFragment}
     */
    public static final String KEY_VALIDATION_ERRORS = "errors";

    /**
     * Key under which the field definitions are kept, both in the arguments and in saved instance
     * state; the class-name prefix keeps it apart from other keys in the same bundle.
     */
    public static final String KEY_CUSTOMER_DATA = CustomerDataFragment.class.getName() + ".CUSTOMER_DATA";

    /**
     * Written as true by onSaveInstanceState only when a field handler existed; onCreate reads it
     * to decide whether the saved bundle must later be replayed into the new field handler.
     */
    private static final String KEY_HAVE_FIELDHANDLER = CustomerDataFragment.class.getName() + ".HAVE_FIELDHANDLER";
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    /**
     * onRequestPermissionsResult only reacts to results carrying this request code; any other code
     * goes straight to super.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 12;
    private static final int CAMERA_PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;
    /**
     * Bundle information can be contact data
     */
    private HashMap<String, String> mContactData = null;
    /**
     * Saved instance state if we had a fieldhandler and we should restore it
     */
    private Bundle mSavedInstanceState;

    /**
     * For setup of fragment and creating the layout blocks
     */
    private ProgressBar mProgressBar;
    private TextView mProgressText;
    /**
     * Hidden while the big progress bar shows, and used as the container to scroll when jumping to
     * the first field with an error.
     */
    private ScrollView mScrollView;
    /**
     * Receives the optional fill-with-contact button and then every block view;
     * recomputeBlockViews empties it before each rebuild so views are not added twice.
     */
    private LinearLayout mInflationArea;
    /**
     * One view per layout block of mCustomerData, in the backend's order; the same list is handed
     * to the GeneralFieldHandler.
     */
    private List<LayoutBlockView> mBlockViews = new ArrayList<>();
    /**
     * Holds only the save task, never the fetch task, so onPause can cancel a save that is still
     * running.
     */
    private de.rendavia.ticketkauf.service.HttpRequestTask<?> mRequestTask;
    /**
     * Created by recomputeBlockViews once field definitions exist; while it is null a save does
     * nothing and activity results are deferred.
     */
    private FieldHandler mFieldHandler;

    /**
     * True between onStart and onStop; contact data and activity results are only delivered while
     * it is set.
     */
    private boolean mStarted;
    /**
     * Set around every programmatic fill of the fields so onFieldValueChanged does not treat those
     * changes as user edits.
     */
    private boolean layoutFieldsInitializing;

    /**
     * Field definitions from the backend, from arguments or from saved instance state; null means
     * they still have to be fetched.
     */
    private CustomerDataFieldsResponse mCustomerData;
    /**
     * Set only by a user edit while the session is authenticated; makes back press ask about
     * saving and keeps the save button enabled after a rebuild.
     */
    private boolean userMustSave;
    /**
     * Chosen in setupNavigation for sign-up versus changing existing data, and sent as a button
     * event on each save click; empty until setupNavigation runs.
     */
    private String mTrackingKey = "";
    /**
     * Taken from usedAuthentication of the field definitions; reported by isAuthenticationRequired
     * and, when true, hides the fill-with-contact button.
     */
    private boolean mLoginRequired;
    /**
     * Request json, built on pause and before sending the data
     */
    private JsonObject mCustomerDataSendRequestJson;
    /**
     * Handles the fetch of field definitions: on OK it stores them and rebuilds the form, on
     * another status it shows an error dialog whose button leaves the screen, and with no response
     * at all it offers a retry.
     */
    private final de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<CustomerDataFieldsResponse> mCustomerDataGetListener =
            new de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<CustomerDataFieldsResponse>() {

        @Override
        public void onAuthRequired() {
            LogCat.w(TAG, "onAuthRequired");
        }

        @Override
        public void onRequestResult(RequestResult<CustomerDataFieldsResponse> response) {
            // When the fragment is no longer visible the whole result is dropped, including the
            // progress bar reset.
            if (isVisible()) {
                updateProgressBar(false, "");
                if (response.getResponse() != null) {
                    HttpResponseStatus status = response.getResponse().getHttpResponseStatus();
                    if (status.getStatusCode() == HttpResponseStatus.OK) {
                        mCustomerData = response.getData();
                        mLoginRequired = mCustomerData.usedAuthentication();

                        final Bundle args = getArguments();
                        if (args != null) {
                            // Mirroring the data into the arguments lets a recreated fragment read
                            // it in onCreate instead of fetching again; onSaveInstanceState then
                            // skips writing it to the state bundle.
                            args.putParcelable(KEY_CUSTOMER_DATA, mCustomerData);
                        }

                        recomputeBlockViews();
                    } else {
                        CustomDialog.setDefaultButton(CustomErrorDialog.build(mActivity, status),
                                R.string.dialog_set, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getFragmentManager().popBackStack();
                                    }
                                }).show();
                        // The error shown to the user is also reported as a tracking error event
                        // under the "global" category.
                        Tracking.getTracker()
                                .trackErrorEvent(
                                        "global",
                                        CustomErrorDialog.getMessage(getActivity(), status, null)
                                                .toString()
                                );
                    }
                } else {
                    // No HTTP response object reached the listener, so the user is asked whether
                    // to retry or leave.
                    showRecieveCustomerDataDialog();
                }
            }
        }
    };
    /**
     * Handles the save answer: it first undoes the lock set by the send step, then picks the first
     * matching outcome of errors, suggestions, backend message or success.
     */
    private final de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<CustomerDataSaveResponse> mCustomerDataSendListener =
            new de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<CustomerDataSaveResponse>() {

        @Override
        public void onRequestResult(RequestResult<CustomerDataSaveResponse> response) {
            if (isVisible()) {
                updateProgressBar(false, "");
                WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
                getNavigationController().setButtonEnabled(true);

                if (response.getData() != null) {
                    final CustomerDataSaveResponse customerDataSaveResponse = response.getData();

                    if (customerDataSaveResponse.hasErrors()) {
                        // When the only error is a suggestion error it is shown as the suggestion
                        // list instead of as field errors.
                        if (customerDataSaveResponse.hasOnlySuggestionError()) {
                            buildSuggestionList(customerDataSaveResponse.getSuggestions());
                        } else {
                            setErrors(customerDataSaveResponse.getErrors());
                        }
                    } else if (customerDataSaveResponse.hasSuggestions()) {
                        buildSuggestionList(customerDataSaveResponse.getSuggestions());
                    } else if (customerDataSaveResponse.hasMessage()) {
                        showCustomerInfoMessage(customerDataSaveResponse);
                    } else {
                        // Plain success: the returned credentials are passed on so the caller can
                        // log in right after registration.
                        finishCustomerDataFragment(customerDataSaveResponse.getUsername(),
                                customerDataSaveResponse.getPassword());
                    }
                } else if (response.getResponse() != null) {
                    // No parsed data but an HTTP response: the status goes to the shared error
                    // handling of the base fragment.
                    onError(response.getResponse().getHttpResponseStatus());
                } else {
                    getActivity().getString(R.string.error_unknown_try_again);
                }
            }
        }

        // An auth request during a save is ignored.
        @Override
        public void onAuthRequired() {
        }
    };
    /**
     * Created once and reused; each new suggestion replaces its content, and onItemClick reads the
     * chosen option from it.
     */
    private SuggestionAdapter mSuggestionAdapter;
    /**
     * Kept so it can be closed after a choice in onItemClick and in onDestroy.
     */
    private AlertDialog mSuggestionDialog;
    /**
     * Validation errors passed in through the arguments; shown once after the fields exist, then
     * cleared.
     */
    private ArrayList<ValidationError> mErrorsToShow = null;

    /**
     * Constructor for fragment
     */
    public CustomerDataFragment(ArrayList<ValidationError> errors, CustomerDataFieldsResponse customerData) {
        // Both values go into the arguments, so onCreate picks the data up and skips the fetch,
        // and the errors are shown once the form is built.
        this.initArguments().putParcelableArrayList(KEY_VALIDATION_ERRORS, errors);
        this.initArguments().putParcelable(KEY_CUSTOMER_DATA, customerData);
    }

    public CustomerDataFragment() {
        // Makes sure an arguments bundle exists, since the fetch listener stores data into it and
        // onSaveInstanceState reads from it.
        this.initArguments();
    }

    /**
     * Builds the suggestion list
     *
     * @param suggestion current suggestion object
     */
    private void buildSuggestionList(Suggestion suggestion) {
        // The dialog has the suggestion's title and description plus a list whose clicks go to
        // this fragment's onItemClick; the shown dialog is kept in mSuggestionDialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(suggestion.getTitle());

        // Inflated against the fragment view for layout parameters but not attached, because the
        // dialog becomes its parent.
        LinearLayout suggestionsLayout = (LinearLayout) LayoutInflater.from(mActivity)
                .inflate(
                        R.layout.suggestion_list_dialog, (ViewGroup) getView(), false);

        // set description
        TextView suggestionDescription = suggestionsLayout.findViewById(R.id.suggestion_dialog_description);
        suggestionDescription.setText(suggestion.getDescription());

        // setup list view
        ListView suggestionList = suggestionsLayout.findViewById(R.id.suggestion_dialog_list);
        SuggestionAdapter adapter = getSuggestionAdapter(suggestion);

        suggestionList.setOnItemClickListener(this);
        suggestionList.setAdapter(adapter);
        builder.setView(suggestionsLayout);
        mSuggestionDialog = builder.show();
    }

    /**
     * Begins the request by preparing a request object and call a new AsyncTask to execute it in background.
     * The request is responded to the defined listener.
     */
    private void executeCustomerDataGetRequest() {
        // Progress UI is shown only while attached to a context, yet the request is sent either
        // way.
        if (getContext() != null) {
            updateProgressBar(true, "");
            showBigProgressBar(getContext());
        }
        // The task is not stored, so onPause cannot cancel a fetch; its result is filtered by the
        // listener's visibility check.
        executeRequest(new CustomerDataFieldsRequest(mActivity), mCustomerDataGetListener);
    }

    /**
     * Begins the request by preparing a request object and call a new AsyncTask to execute it in background.
     * The request is responded to the defined listener.
     *
     * @param dataRequest The data to be send as payload.
     */
    private void executeCustomerDataSendRequest(JsonObject dataRequest) {
        // The nav button is disabled and the window made not touchable until the send listener
        // answers or onPause cancels the save. This stops a second save or edits while the save
        // is in flight.
        final CustomerDataSaveRequest request = new CustomerDataSaveRequest(mActivity,
                dataRequest);
        getNavigationController().setButtonEnabled(false);
        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
        updateProgressBar(true, getString(R.string.dialog_progress_wait_message_customer_data));

        // Stored so onPause can cancel it and lift the UI lock.
        mRequestTask = executeRequest(request, mCustomerDataSendListener);
    }

    /**
     * Creates a new task per request, bound to the listener, starts it with the request as its
     * only input and returns it so the caller may keep it.
     */
    private <T> de.rendavia.ticketkauf.service.HttpRequestTask<T> executeRequest(@NonNull BaseHttpRequest<T> request,
                                                                       @NonNull final de.rendavia.ticketkauf.service.HttpRequestTask.RequestListener<T> listener) {
        final de.rendavia.ticketkauf.service.HttpRequestTask<T> task = new de.rendavia.ticketkauf.service.HttpRequestTask<T>(listener);
        task.execute(request);
        return task;
    }

    /**
     * Has the field handler write all current values into a new JSON object; without a handler the
     * result is an empty object.
     */
    private JsonObject createDataSendRequestJson() {
        final JsonObject dataRequest = new JsonObject();

        if (mFieldHandler != null) {
            // Flag raised so value callbacks fired while the values are read out do not count as
            // user edits.
            layoutFieldsInitializing = true;
            mFieldHandler.putFieldValues(dataRequest, false, false);
            layoutFieldsInitializing = false;
        }

        return dataRequest;
    }

    /**
     * Nulling the reference makes a second call a no-op.
     */
    private void dismissSuggestionDialog() {
        if (mSuggestionDialog != null) {
            mSuggestionDialog.dismiss();
            mSuggestionDialog = null;
        }
    }

    /**
     * Fills the customer fields with contact data
     *
     * @param contactData Map containing contact data
     */
    private void fillContactData(HashMap<String, String> contactData) {
        // Gson turns the map into a JSON object whose property names are the map keys, which is
        // then filled into the "customer" block; mFieldHandler must already exist.
        final JsonElement contactDataTree = GsonUtils.getGson().toJsonTree(contactData);
        final JsonObject contactJson = contactDataTree.getAsJsonObject();
        layoutFieldsInitializing = true;
        mFieldHandler.fillFieldsInBlock(contactJson, "customer", true);
        layoutFieldsInitializing = false;
        // fill photo and phone
        ContactDataLoader.applyPhone(contactData, mFieldHandler);
        for (LayoutFieldIdentification ident : IDENTS_PHOTO) {
            ContactDataLoader.applyPhoto(contactData, mFieldHandler, ident);
        }
    }

    /**
     * Finishes customerdatafragment
     *
     * @param username Used to login directly after registration
     * @param password Used to login directly after registration
     */
    private void finishCustomerDataFragment(String username, String password) {
        // A sign-up success event is tracked only for users not yet registered and authenticated.
        if (getContext() != null && !MobileShopSession.isRegisteredAndAuthenticated(getContext())) {
            Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_sign_up_success_done));
        }
        // The fragment leaves the back stack and RESULT_OK is delivered with the credentials under
        // ARG_USERNAME and ARG_PASSWORD.
        getFragmentManager().popBackStack();
        Intent i = new Intent();
        i.putExtra(ARG_USERNAME, username);
        i.putExtra(ARG_PASSWORD, password);
        deliverResult(Activity.RESULT_OK, i);
    }

    /**
     * Computes the {@link LayoutBlockView}s from {@link #mCustomerData} and adds all fields to scrollable layout.
     */
    private void recomputeBlockViews() {
        // The whole rebuild runs with layoutFieldsInitializing set, so no fill below marks the
        // form as edited.
        layoutFieldsInitializing = true;

        if (mCustomerData != null) {
            // Old block views are dropped so repeated calls, one per onCreateView, do not
            // duplicate blocks.
            mBlockViews.clear();
            for (BaseLayoutBlock block : mCustomerData.getLayoutBlocks()) {
                mBlockViews.add(new LayoutBlockView(mActivity, block, this, false));
            }

            mInflationArea.removeAllViews();

            // hide "fill with contact data" if a) user is authenticated or b) backend has no feature or c) do not
            // have required permission
            if (!mLoginRequired && BackendManager.getActiveBackend().hasFeatureFillWithContactData()
                    && PermissionUtils.hasContactsPermission(getActivity())) {
                View view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.tickeos_block_fillwithcontact, mInflationArea, false);

                view.findViewById(R.id.tickeos_fillwithcontact).setOnClickListener(this);
                // Added before the blocks, so the button sits at the top of the form.
                mInflationArea.addView(view);
            }

            for (LayoutBlockView blockView : mBlockViews) {
                mInflationArea.addView(blockView);
            }
            hideBigProgressBar();
            // A new handler replaces any earlier one, so the later steps work on the views just
            // built.
            mFieldHandler = new GeneralFieldHandler(mActivity, mBlockViews, null, this);
        }

        // Values captured in onPause or before the last save are written back, so a recreated view
        // keeps what the user typed.
        if (mFieldHandler != null && mCustomerDataSendRequestJson != null) {
            // refill the fields with the previously entered data
            mFieldHandler.fillFields(mCustomerDataSendRequestJson);
        }

        if (mContactData != null) {
            fillContactData(mContactData);
            // Consumed once, so a later rebuild does not overwrite the user's changes with the
            // same contact.
            mContactData = null;
        }
        // restore instance state
        if (mFieldHandler != null && mSavedInstanceState != null) {
            mFieldHandler.restoreInstanceState(mSavedInstanceState);
            // Cleared so a later rebuild does not restore stale view state.
            mSavedInstanceState = null;
        }
        if (mStarted) {
            if (mFieldHandler != null) {
                // deliver the activity results received before the field handler existed
                replayDeferredActivityResults();
            } else {
                // Still no field handler, so we we have no way to deliver
                // any previously received activity result to anywhere
                purgeDeferredActivityResults();
            }
        }
        // When the rebuild happens after onResume already ran, for example when the fetch answer
        // arrives, the new handler missed that call, so it is resumed here and its permissions are
        // requested.
        if (isResumed() && mFieldHandler != null) {
            mFieldHandler.onResume();
            requestRequiredPermissionsNow();
        }
        if (mErrorsToShow != null) {
            // received validation errors from previous fragment
            setErrors(mErrorsToShow);
            mErrorsToShow = null;
        }
        if (mFieldHandler != null) {
            // unsaved changes remain, so keep the save button enabled
            if (userMustSave) {
                getNavigationController().setButtonEnabled(true);
                getNavigationController().setBottomNavigationHint(
                        getString(R.string.customer_data_hint_text));
            }

        } else if (mCustomerData == null) {
            // No customer data from saved instance state or arguments,
            // so we have to get the customer data fields from the backend.
            executeCustomerDataGetRequest();
        }
        // Restored after all fills so later changes count as user edits again.
        layoutFieldsInitializing = false;
    }

    /**
     * Shows a dialog which informs the customer, that there was a message from the backend.
     *
     * @param customerDataSaveResponse current response
     */
    private void showCustomerInfoMessage(final CustomerDataSaveResponse customerDataSaveResponse) {
        // Not cancelable, so the user has to confirm the message, and only that confirmation
        // finishes the fragment.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setMessage(customerDataSaveResponse.getMessage());
        CustomDialog.setDefaultButton(builder, R.string.dialog_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finishCustomerDataFragment(customerDataSaveResponse.getUsername(), customerDataSaveResponse.getPassword());
            }
        }).setCancelable(false).show();
    }

    /**
     * Shows dialog if data can't be received
     */
    private void showRecieveCustomerDataDialog() {
        // Cancel and the negative button leave the screen; the positive button runs the fetch
        // again, which shows the progress UI again.
        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.customer_data_get_error_title)
                .setMessage(R.string.customer_data_get_error_msg)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        getEosFragmentManager().popBackStack();
                    }
                })
                .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        executeCustomerDataGetRequest();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getEosFragmentManager().popBackStack();
                    }
                })
                .show();
    }

    /**
     * Creates the adapter on first use only; a null suggestion keeps the current content, a
     * non-null one replaces it.
     */
    public SuggestionAdapter getSuggestionAdapter(Suggestion suggestion) {
        if (mSuggestionAdapter == null) {
            mSuggestionAdapter = new SuggestionAdapter(mActivity, suggestion);
        }
        if (suggestion != null) {
            mSuggestionAdapter.setSuggestion(suggestion);
        }
        return mSuggestionAdapter;
    }

    /**
     * Reverse of showBigProgressBar; called once the block views have been added.
     */
    public void hideBigProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressText.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // False until field definitions are known, since mLoginRequired is only set from them.
        return mLoginRequired;
    }

    @Override
    public void notifyFieldPermissionRequired(String permission) {
        // The base class records the permission; the request goes out right away only while
        // resumed, otherwise onResume or a rebuild sends it.
        super.notifyFieldPermissionRequired(permission);
        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arriving before start or before the handler exists are deferred; onStart and
        // recomputeBlockViews replay them later.
        if (mFieldHandler == null || !mStarted) {
            // We are not restored and started up yet or no field-handler
            // could be created because of no inflated views ... So defer
            // this result for when we have the field handler and are
            // started.
            deferActivityResult(requestCode, resultCode, data);
        } else {
            mFieldHandler.onActivityResult(requestCode, resultCode, data);
            // The field handler gets the result first, then the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        // clear focus to save keyboard input when it wasnt confirmed yet
        if (getActivity() != null) {
            // Clearing focus commits input the keyboard has not confirmed yet, so it is part of
            // the check and the save.
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }

        // Only a visible form with user edits asks before leaving; returning true consumes the
        // back press.
        if (isVisible() && userMustSave) {
            AlertDialog.Builder builder = CustomInfoDialog.build(mActivity)
                    .setMessage(getString(R.string.customer_data_save_dialog_text))
                    .setTitle(null);

            builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The no-argument save checks the fields locally before sending.
                    executeCustomerDataSendRequest();
                }
            });
            builder.setNegativeButton(R.string.customer_data_save_dialog_button_dismiss,
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaves without saving.
                    getFragmentManager().popBackStack();
                }
            });

            // empty neutral button
            builder.setNeutralButton("", null);

            builder.show();
            return true;
        } else {
            // False lets the activity handle back as usual.
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        //clear focus to save keyboard input when it wasnt confirmed yet
        View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        if (view.getId() == R.id.tickeos_fillwithcontact) {
            showContactPicker();
        } else {
            Tracking.getTracker().trackButtonEvent(mTrackingKey);
            executeCustomerDataSendRequest();
        }
    }

    @Override
    protected void onContactDataReceived(HashMap<String, String> contactData) {
        // Contact data is filled in only once started; before that it waits in mContactData until
        // recomputeBlockViews applies it.
        if (mStarted) {
            // we are started, so we can safely fill the contact data
            fillContactData(contactData);
        } else {
            // Ok, we are not started yet, so just store the contact
            // data so we will fill it later once we are started.
            mContactData = contactData;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and can remove the info item.
        setHasOptionsMenu(true);

        final Bundle args = getArguments();

        if (savedInstanceState != null) {
            // If we have instance state, we either havent received any data yet,
            // so the data would be saved in the arguments, or we could received
            // the data. In the later case we have to check, if we have a field
            // handler instance saved in the instance state. If so, we need to
            // execute the fields creation and then restore the instance state
            // on the field handler.
            final boolean have_field_handler = savedInstanceState.getBoolean(KEY_HAVE_FIELDHANDLER);
            if (have_field_handler) {
                mSavedInstanceState = savedInstanceState;
            }
            // Data from saved state wins; the arguments are only read when the saved state had
            // none.
            mCustomerData = savedInstanceState.getParcelable(KEY_CUSTOMER_DATA);
        }

        if (args != null && mCustomerData == null) {
            mCustomerData = args.getParcelable(KEY_CUSTOMER_DATA);
        }
        if (mCustomerData != null) {
            // Authentication need has to be known before the form is built, since it decides
            // whether the contact button shows.
            mLoginRequired = mCustomerData.usedAuthentication();
        }

        if (args != null) {
            // Errors passed by the caller are kept until recomputeBlockViews shows them.
            mErrorsToShow = args.getParcelableArrayList(KEY_VALIDATION_ERRORS);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The info item is removed from the menu while this screen shows.
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customerdata, container, false);

        mScrollView = view.findViewById(R.id.tickeos_account_scrollview);

        mInflationArea = view.findViewById(R.id.tickeos_account_inflation_area);

        // big progress bar
        mProgressBar = view.findViewById(R.id.tickeos_progressbar_big_bar);
        mProgressText = view.findViewById(R.id.tickeos_progressbar_big_text);

        // small progress bar
        mProgressbarHorizontal = view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = view.findViewById(R.id.progressbar_text);

        // used for restoring the fieldhandler instance state in recompute block views
        mSavedInstanceState = savedInstanceState;

        // Values from an earlier pause or known field definitions lead straight to a rebuild; only
        // when neither exists are the definitions fetched.
        if (mCustomerDataSendRequestJson != null) {
            recomputeBlockViews();
        } else if (mCustomerData == null) {
            executeCustomerDataGetRequest();
        } else {
            recomputeBlockViews();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        dismissSuggestionDialog();
        // The hint set by user edits is cleared when the fragment goes away.
        getNavigationController().setBottomNavigationHint("");
        super.onDestroy();
    }

    @Override
    public void onFieldActivityResult(FieldIdentifier fieldId, int requestCode, int resultCode, Intent data) {
        // Field results are forwarded only once a handler exists; unlike onActivityResult they are
        // not deferred.
        if (mFieldHandler != null) {
            //Pass on the ActivityResult to the FieldHandler
            mFieldHandler.onFieldActivityResult(fieldId, requestCode, resultCode, data);
        }
    }

    @Override
    public void onFieldValueChanged(LayoutFieldView view) {
        // Any change enables the button, including programmatic fills; only a user edit in an
        // authenticated session marks the data as unsaved, so filling from a contact leaves
        // userMustSave false.
        getNavigationController().setButtonEnabled(true);
        if (!layoutFieldsInitializing && MobileShopSession.isAuthenticated(getContext())) {
            userMustSave = true;
            getNavigationController().setBottomNavigationHint(getString(R.string.customer_data_hint_text));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For the chosen option each parameter overwrites a value only if its block and its field
        // name are already present in the last sent JSON; other parameters are ignored.
        for (SuggestionOptionParameter suggestionParam : mSuggestionAdapter.getItem(position).getParameters()) {
            if (mCustomerDataSendRequestJson.has(suggestionParam.getRequestBlockName())) {
                JsonObject submittedBlock = mCustomerDataSendRequestJson.get(suggestionParam.getRequestBlockName()).getAsJsonObject();
                if (submittedBlock.has(suggestionParam.getName())) {
                    submittedBlock.addProperty(suggestionParam.getName(), suggestionParam.getValue());
                }
            }
        }
        // The edited JSON is sent again as is, without a fresh local check of the fields.
        executeCustomerDataSendRequest(mCustomerDataSendRequestJson);
        dismissSuggestionDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captures the current values so a recreated view can be refilled and a suggestion choice
        // has a request to edit.
        mCustomerDataSendRequestJson = createDataSendRequestJson();
        // A cancelled save never answers, so the lock from the send step is lifted here.
        if (mRequestTask != null && mRequestTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) also asks the worker to interrupt.
            mRequestTask.cancel(true);
            updateProgressBar(false, "");
            WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
            getNavigationController().setButtonEnabled(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // For each granted camera permission, image capture starts on every photo field found
        // under the three photo identifiers.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            LogCat.v(TAG, "CameraPermissionResult RequestCode: " + requestCode);
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(CAMERA_PERMISSION) &&
                        grantResults[i] == CAMERA_PERMISSION_GRANTED) {
                    for (LayoutFieldIdentification ident : IDENTS_PHOTO) {
                        ViewTypeProfileImage field = ContactDataLoader.getViewTypeProfileImage(mFieldHandler,
                                ident);
                        if (field != null) {
                            field.startImageCapture();
                        }
                    }
                }
            }
        }
        // The base class gets every result, whatever its code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A handler built before resume is resumed here and its pending permissions are requested.
        if (mFieldHandler != null) {
            mFieldHandler.onResume();
            requestRequiredPermissionsNow();
        }

        if (getContext() != null) {
            // The page event tells viewing existing customer data apart from native registration.
            if (MobileShopSession.isRegisteredAndAuthenticated(getContext())) {
                Tracking.getTracker()
                        .trackPageEvent(
                                (Activity) getContext(),
                                getString(R.string.tickeos_tracking_view_customer_data)
                        );
            } else {
                Tracking.getTracker()
                        .trackPageEvent(
                                (Activity) getContext(),
                                getString(R.string.tickeos_tracking_view_native_register)
                        );
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The data is written only when the arguments lack it, as they already carry data stored
        // by the fetch listener or the constructor.
        if (getArguments().getParcelable(KEY_CUSTOMER_DATA) == null) {
            outState.putParcelable(KEY_CUSTOMER_DATA, mCustomerData);
        }

        if (mFieldHandler != null) {
            // The flag tells onCreate to keep this bundle so recomputeBlockViews can replay it
            // into the new handler.
            outState.putBoolean(KEY_HAVE_FIELDHANDLER, true);
            mFieldHandler.saveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Results deferred while stopped are replayed, and this fragment becomes the activity's
        // local back listener so onBackPressed is called.
        mStarted = true;
        replayDeferredActivityResults();
        mActivity.setLocalOnBackPressedListener(this);
    }

    @Override
    public void onStop() {
        // Cleared before super so results arriving from now on are deferred.
        mStarted = false;
        super.onStop();
    }

    public void setErrors(List<ValidationError> errors) {
        // The handler marks the fields, then the scroll view jumps to the first field with an
        // error; requires mFieldHandler.
        mFieldHandler.setErrors(errors);
        EosViewUtils.scrollToErrorField(mFieldHandler, mScrollView);
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().show();

        String title;
        String button;

        // Anonymous or unauthenticated sessions get the sign-up title, button and tracking key;
        // authenticated ones get the change-data variants.
        if (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.ANONYMOUS
                || !MobileShopSession.isAuthenticated(getContext())) {
            title = getString(R.string.customer_data_title);
            button = getString(R.string.sign_up);
            mTrackingKey = getString(R.string.tickeos_tracking_sign_up_save);
        } else {
            title = getString(R.string.customer_data_logged_in_title);
            button = getString(R.string.change_sign);
            mTrackingKey = getString(R.string.tickeos_tracking_customer_data_save);
        }

        getNavigationController().setHeadline(title);
        // The navigation button's clicks come back to this fragment's onClick, which treats them
        // as save.
        getNavigationController().updateButton(button, this);
        getNavigationController().setBottomNavigationHint("");
    }

    public void showBigProgressBar(@NonNull Context context) {
        this.mProgressBar.setVisibility(View.VISIBLE);
        this.mProgressText.setVisibility(View.VISIBLE);
        this.mScrollView.setVisibility(View.GONE);

        // The loading text depends on whether the user is registered and authenticated.
        int textId = MobileShopSession.isRegisteredAndAuthenticated(context) ?
                R.string.progress_customerdata_load_loggedin : R.string.progress_customerdata_load_loggedout;
        this.mProgressText.setText(textId);
    }

    /**
     * Sends the request with current data
     */
    private void executeCustomerDataSendRequest() {
        // Without a handler nothing happens; with local errors it only scrolls to the first one,
        // otherwise it captures the values and sends them.
        if (mFieldHandler != null) {
            if (!mFieldHandler.hasLocalErrors(true)) {
                mCustomerDataSendRequestJson = createDataSendRequestJson();

                executeCustomerDataSendRequest(mCustomerDataSendRequestJson);
            } else {
                EosViewUtils.scrollToErrorField(mFieldHandler, mScrollView);
            }
        }
    }

}
