/*
 * Screen for one payment method, built from the payment's layout blocks by a LayoutBlockManager
 * and a GeneralFieldHandler that owns the input fields. For a payment that is not stored yet, the
 * navigation button runs executeAddRequest, which fills in the hidden fields, validates them and
 * sends an add request. For a stored payment, the options menu offers set default and remove.
 * Every success goes through finishWithResult, which pops this screen and then delivers the
 * result. The field handler lives from onCreateView until onDestroyView, so every use of it checks
 * for null.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentListContainer;
import de.rendavia.mticket.model.payment.PaymentMethodAddRequestBody;
import de.rendavia.mticket.model.payment.PaymentMethodAddResponse;
import de.rendavia.mticket.model.payment.PaymentMethodRemoveResponse;
import de.rendavia.mticket.model.payment.PaymentMethodSetDefaultResponse;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.GeneralFieldHandler;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the parameters (layout blocks) of a payment method. A payment that is not stored yet is
 * added with the values the user enters; a stored one can be removed or set as default.
 * The target fragment gets RESULT_OK with the action done and the new payment list under
 * {@link #EXTRA_PAYMENT_LIST}; in a purchase the arguments' extras travel back as well, so the
 * buy can be sent again.
 */
public class PaymentParameterFragment extends BasePaymentFragment {

    private static final String TAG = "PaymentParameterFragment";

    /**
     * Actions of the result intent that tell the target which operation succeeded; receivers must
     * match these exact strings.
     */
    public static final String ACTION_PAYMENT_ADDED = "de.tickeos.mobile.android.payment.added";
    public static final String ACTION_PAYMENT_REMOVED = "de.tickeos.mobile.android.payment.removed";
    public static final String ACTION_PAYMENT_SET_DEFAULT = "de.tickeos.mobile.android.payment.setdefault";
    /**
     * Extra that holds the PaymentListContainer taken from the server response.
     */
    public static final String EXTRA_PAYMENT_LIST = "payment.list";

    /**
     * Argument keys are prefixed with the class name so they do not clash with other keys in the
     * same arguments bundle.
     */
    private static final String ARG_PAYMENT = PaymentParameterFragment.class.getName() + ".PAYMENT";
    private static final String ARG_BUY_REQUEST_BODY = PaymentParameterFragment.class.getName() + ".BUY_REQUEST_BODY";

    /**
     * Block name used to address the hidden fields in executeAddRequest; each hidden value is
     * looked up as a field of this block.
     */
    private static final String BLOCK_PAYMENT_METHOD = "payment_method";

    /**
     * Menu item ids, also used as the items' order in the menu.
     */
    private static final int KEY_MENU_SET_DEFAULT = 1;
    private static final int KEY_MENU_REMOVE = 2;

    /**
     * Both are read from the arguments in onCreate. mBuyRequestBody is null outside a purchase,
     * which makes the button read save instead of continue.
     */
    private Payment mPayment;
    private BuyRequestBody mBuyRequestBody;

    private ScrollView mScrollView;
    private LayoutBlockManager mLayoutBlockManager;
    private FieldHandler mFieldHandler;

    /**
     * The no-argument constructor lets the system recreate the fragment; its state then comes from
     * the arguments bundle.
     */
    public PaymentParameterFragment() {
    }

    public PaymentParameterFragment(Payment payment, boolean standalone) {
        super(standalone);
        // The payment is kept in the arguments rather than only in a field, so it survives
        // recreation.
        initArguments().putParcelable(ARG_PAYMENT, payment);
    }

    /**
     * Used within a purchase: the buy request body is the purchase the payment is needed for.
     */
    public PaymentParameterFragment(Payment payment, boolean standalone, BuyRequestBody buyRequestBody) {
        // Calls the two-argument constructor first, so the payment argument is set before the buy
        // request body is added to the same bundle.
        this(payment, standalone);
        initArguments().putParcelable(ARG_BUY_REQUEST_BODY, buyRequestBody);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads both values back from the arguments; mBuyRequestBody stays null when the fragment
        // was built without one.
        mPayment = getArguments().getParcelable(ARG_PAYMENT);
        mBuyRequestBody = getArguments().getParcelable(ARG_BUY_REQUEST_BODY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_parameter, container, false);

        mScrollView = (ScrollView) view.findViewById(R.id.tickeos_payment_parameter_scrollview);
        LinearLayout inflationArea = (LinearLayout) view.findViewById(R.id.tickeos_payment_parameter_inflation_area);
        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        // Blocks are added only when the payment has any. The field handler is then built over
        // whatever blocks the manager holds, which may be none.
        mLayoutBlockManager = new LayoutBlockManager(this, inflationArea, false);
        if (mPayment.hasLayoutBlocks()) {
            mLayoutBlockManager.addBlocks(mPayment.getLayoutBlocks());
        }
        mFieldHandler = new GeneralFieldHandler(mActivity, mLayoutBlockManager.getBlocks(), null);
        // Entered values are restored right after the handler exists, before the view is returned.
        mFieldHandler.restoreInstanceState(savedInstanceState);

        return view;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setHeadline(mPayment.getName());
        // a stored payment is only shown; remove and set default are in the options menu
        if (mPayment.isStored()) {
            getNavigationController().hide();
        } else {
            getNavigationController().show();
            // During a purchase the button continues with the buy; otherwise it saves the payment.
            String buttonText = getString(mBuyRequestBody != null ? R.string.button_continue : R.string.button_save);
            getNavigationController().updateButton(buttonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Focus is cleared before the values are read, so no field is still being
                    // edited when they are collected.
                    View currentFocus = getActivity().getCurrentFocus();
                    if (currentFocus != null) {
                        currentFocus.clearFocus();
                    }
                    executeAddRequest();
                }
            });
            getNavigationController().setButtonEnabled(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (mPayment.isStored()) {
            // Set default appears only when the active backend supports it, the payment allows it
            // and the payment is not already the customer's default. Remove appears only for
            // deletable payments.
            if (BackendManager.getActiveBackend().hasFeatureDefaultPaymentMethodSettable() && mPayment.isDefaultSettable() && !mPayment.isCustomerDefault()) {
                menu.add(Menu.NONE, KEY_MENU_SET_DEFAULT, KEY_MENU_SET_DEFAULT, R.string.menu_set_default);
            }
            if (mPayment.isDeletable()) {
                menu.add(Menu.NONE, KEY_MENU_REMOVE, KEY_MENU_REMOVE, R.string.menu_remove);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case KEY_MENU_SET_DEFAULT:
                // Blocks touch input and shows the progress bar; cleanupRequest reverses both.
                WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
                updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_setdefault));
                executePaymentSetAsDefaultRequest(mPayment);
                return true;
            case KEY_MENU_REMOVE:
                WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
                updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_remove));
                executePaymentRemoveRequest(mPayment);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends the entered values together with the hidden values the library determines (done and
     * cancel url, ...) to add the payment.
     */
    private void executeAddRequest() {
        // Returns without doing anything after onDestroyView, once the handler has been cleared.
        if (mFieldHandler == null) {
            return;
        }

        // The capacity of 3 is only an initial size; fillHiddenFields may add any number of
        // entries.
        HashMap<String, String> hiddenValues = new HashMap<>(3);
        PaymentUtil.fillHiddenFields(mActivity, mPayment, hiddenValues);
        // hidden fields must hold their values before the fields are validated
        for (Map.Entry<String, String> entry : hiddenValues.entrySet()) {
            // A hidden value with no matching field in the payment_method block is still sent,
            // because params takes all hidden values below.
            LayoutFieldView field = mFieldHandler.findField(new FieldIdentifier(null, BLOCK_PAYMENT_METHOD, entry.getKey()));
            if (field != null) {
                field.getViewType().setValue(entry.getValue());
            }
        }

        // Validates the local field values. On an error it scrolls to the failing field and sends
        // nothing.
        if (mFieldHandler.hasLocalErrors(true)) {
            EosViewUtils.scrollToErrorField(mFieldHandler, mScrollView);
            return;
        }

        // Field values are collected as JSON and parsed into a request body only to pick out its
        // payment method map, which may be absent.
        JsonObject values = new JsonObject();
        mFieldHandler.putFieldValues(values, false, false);
        PaymentMethodAddRequestBody fieldBody = GsonUtils.getGson().fromJson(values, PaymentMethodAddRequestBody.class);

        // Hidden values are added after the entered ones, so for a key present in both, the hidden
        // value wins. Example: entered {k: A, m: B} with hidden {k: C} sends k=C and m=B.
        HashMap<String, String> params = new HashMap<>();
        if (fieldBody != null && fieldBody.getPaymentMethod() != null) {
            params.putAll(fieldBody.getPaymentMethod());
        }
        params.putAll(hiddenValues);

        // Disables the button and blocks touch so the add cannot be triggered twice while it runs;
        // cleanupRequest re-enables both.
        getNavigationController().setButtonEnabled(false);
        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
        updateProgressBar(true, getString(R.string.dialog_progress_wait_payment_add));
        executePaymentAddRequest(new PaymentMethodAddRequestBody(mPayment.getId(), params));
    }

    @Override
    protected void cleanupRequest() {
        // Undoes what the request paths set: hides the progress bar, allows touches again, and
        // re-enables the button only for an unstored payment, the only kind that shows it.
        updateProgressBar(false, "");
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
        if (!mPayment.isStored()) {
            getNavigationController().setButtonEnabled(true);
        }
    }

    /**
     * Server errors are shown at their fields. A payment that needs the browser is completed there
     * and added again afterwards (see BasePaymentFragment).
     */
    @Override
    protected boolean handlePaymentAddInfo(PaymentMethodAddRequestBody requestBody, PaymentMethodAddResponse response) {
        // The return value tells the caller whether the payment was added; a missing response,
        // field errors and the browser step all give false.
        if (response == null) {
            return false;
        }
        if (response.hasErrors()) {
            if (mFieldHandler != null) {
                // Errors are shown at their fields and the screen stays open for corrections.
                mFieldHandler.setErrors(response.getErrors());
            }
            return false;
        }
        if (response.hasBrowserData()) {
            // The request body is passed on with the browser data, so the same add can be sent
            // again after the browser returns.
            handleBrowserData(response.getBrowserData(), requestBody);
            return false;
        }

        // This is the only add path that closes the screen, after the added dialog has been shown.
        showPaymentAddedDialog(response.getPaymentMethod());
        finishWithResult(ACTION_PAYMENT_ADDED, response);
        return true;
    }

    @Override
    protected void handlePaymentRemoveInfo(PaymentMethodRemoveResponse response) {
        // The base class handles the response first; a null response leaves this screen open.
        super.handlePaymentRemoveInfo(response);
        if (response != null) {
            finishWithResult(ACTION_PAYMENT_REMOVED, response);
        }
    }

    @Override
    protected void handlePaymentSetDefaultInfo(PaymentMethodSetDefaultResponse response) {
        super.handlePaymentSetDefaultInfo(response);
        if (response != null) {
            finishWithResult(ACTION_PAYMENT_SET_DEFAULT, response);
        }
    }

    /**
     * Leaves this screen first, so what the target does with the result (e.g. opening the
     * summary) is not undone by the pop.
     */
    private void finishWithResult(String action, PaymentListContainer paymentList) {
        LogCat.v(TAG, "finishWithResult action=" + action);
        // Each response type arrives here as a PaymentListContainer and goes into the intent
        // unchanged as the payment list.
        Intent data = new Intent(action);
        data.putExtra(EXTRA_PAYMENT_LIST, paymentList);

        getEosFragmentManager().popBackStack();
        deliverResult(Activity.RESULT_OK, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results for fields (e.g. pickers started by a field) carry the field's identification
        if (mFieldHandler != null) {
            // The field handler sees every result first, then the base class does.
            mFieldHandler.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFieldActivityResult(FieldIdentifier identifier, int requestCode, int resultCode, Intent data) {
        if (mFieldHandler != null) {
            mFieldHandler.onFieldActivityResult(identifier, requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFieldHandler != null) {
            // The handler follows the fragment's lifecycle: it is resumed after the fragment,
            // paused before it, and destroyed with the view.
            mFieldHandler.onResume();
        }
    }

    @Override
    public void onPause() {
        if (mFieldHandler != null) {
            mFieldHandler.onPause();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFieldHandler != null) {
            mFieldHandler.saveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        if (mFieldHandler != null) {
            // Setting the handler to null makes every later use hit the null checks instead of
            // reaching a handler whose views are gone.
            mFieldHandler.onDestroy();
            mFieldHandler = null;
        }
        super.onDestroyView();
    }
}
