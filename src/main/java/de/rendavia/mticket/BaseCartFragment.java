package de.rendavia.mticket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.basecart.InsertLocationDbTask;
import de.rendavia.mticket.buyticket.basecart.ReplaceCreditsDbTask;
import de.rendavia.mticket.buyticket.payment.PaymentParameterFragment;
import de.rendavia.mticket.buyticket.payment.PaymentStoringManager;
import de.rendavia.mticket.buyticket.payment.PaymentUtil;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.customtabs.CustomtabsAccessor;
import de.rendavia.mticket.fragment.PurchaseErrorHandler;
import de.rendavia.mticket.fragment.PurchaseErrorHandlerEventListener;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.purchase.PurchaseConfirmationLoginFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.helper.JWTHelper;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.magnes.MagnesAccessor;
import de.rendavia.mticket.mobilepay.MobilePayAccessor;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.BuyResponse;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.customer.CustomerDataFieldsResponse;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.app.App;
import de.rendavia.mticket.model.payment.app.AppMobilePay;
import de.rendavia.mticket.model.payment.app.GooglePayApp;
import de.rendavia.mticket.model.payment.app.InitParametersGooglePay;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.request.buy.BuyRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.tracking.TrackingCart;
import de.rendavia.ticketkauf.helper.AuthenticationErrorListener;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for fragments that work with the cart.
 * It executes the buy request, handles its response and
 * provides methods to interact with the global cart.
 */
public abstract class BaseCartFragment extends BaseFragment implements PurchaseErrorHandlerEventListener {
    private static final String TAG = "BaseCartFragment";

    /**
     * Saved-state keys are built from the class name so they cannot clash with keys a subclass or
     * BaseFragment writes into the same Bundle.
     */
    private static final String KEY_REQUEST_PENDING = BaseCartFragment.class.getName() + ".REQUEST_PENDING";
    private static final String KEY_BUY_REQUEST_BODY = BaseCartFragment.class.getName() + ".BUY_REQUEST_BODY";
    /**
     * This key is built from ProductListFragment's class name, not this class, so it must match
     * whatever ProductListFragment uses.
     */
    private static final String ARG_PAGE = ProductListFragment.class.getName() + ".PAGE";
    protected static final String ARG_CART_CONTEXT = BaseCartFragment.class.getName() + ".CART_CONTEXT";

    /**
     * Request codes 24 to 29 route results in onActivityResult; each must stay distinct, and
     * subclasses start their own codes at REQUEST_FIRST_SUB.
     */
    private static final int REQUEST_BROWSER_BUY = 24;
    private static final int REQUEST_BUY_CUSTOMER_DATA_MISSING = 25;
    private static final int REQUEST_PAYMENT_PARAMETER = 26;
    protected static final int REQUEST_BUY_BY_DONE_URL = 27;
    protected static final int REQUEST_MOBILEPAY_PAYMENT = 28;
    public static final int REQUEST_GOOGLE_PAY = 29;

    /**
     * Subclasses number their own request codes from here so they never reuse a code from 24 to 29
     * handled in this class.
     */
    public static final int REQUEST_FIRST_SUB = 30;

    /**
     * Every result path reads the buy body back from this key through retryBuyRequest, so
     * putBuyData and showPaymentParameterFragment must write it under the same key.
     */
    private static final String EXTRA_BUY_BODY = BaseCartFragment.class.getName() + ".BUY_BODY";
    private static final String EXTRA_BUY_CONTEXT = BaseCartFragment.class.getName() + ".BUY_CONTEXT";

    /**
     * Set when the purchase continues in an external browser with a payment done uri.
     */
    public boolean mSaveTempCartPriceResponse;

    /**
     * Kept so onSaveInstanceState can cancel a running buy request and mark it pending for
     * onViewCreated to fire again.
     */
    private RequestHandler<BuyResponse> mRequestHandler;

    /**
     * Both database tasks are kept so a newer call can cancel the one still running before
     * starting another.
     */
    private AsyncTask<?, ?, ?> mReplaceCreditsDbTask;
    private AsyncTask<?, ?, ?> mInsertLocationDbTask;

    private PurchaseErrorHandler mErrorHandler;

    /**
     * The last body passed to fireOrRefireBuyRequest; it is saved with the instance state when a
     * request is cut short.
     */
    private BuyRequestBody mBuyRequestBody;

    /**
     * Adds a payment to the given payment field.
     * If there are input fields for the parameter of the given payment id,
     * these are filled accordingly.
     *
     * @param payment         the payment to be added
     * @param buyRequestBody the buy request body
     */
    private void addPayment(Payment payment, BuyRequestBody buyRequestBody) {
        // A stored payment needs nothing more here, so nothing is shown. A payment that is not
        // stored and has no layout blocks has no fields to ask for, so it falls through to the
        // generic error.
        if (!payment.isStored()) {
            if (payment.hasLayoutBlocks()) {
                showPaymentParameterFragment(payment, buyRequestBody);
            } else {
                String message = getString(R.string.error_unknown_error_occured);
                CustomErrorDialog.build(getContext(), message).show();
                Tracking.getTracker().trackErrorEvent("global", message);
            }
        }
    }

    /**
     * When the order has a ticket, the ticket list opens on the VALID tab next time. Credits are
     * replaced either way, and nothing is done while the fragment is detached.
     */
    private void choseTabToShowFromTicketValidityBegin(BuyResponse response) {
        if (getActivity() != null) {
            if (response.getOrder() != null && response.getOrder().getAnyTicket() != null) {
                final TicketListTabId tabToSet = TicketListTabId.VALID;
                SharedPrefs.saveInteger(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, tabToSet.toInt());
            }
            replaceCredits(response.getCredits());
        }
    }

    /**
     * Get the active backend {@link MobileShopAuthType}.
     *
     * @return The active backend {@link MobileShopAuthType}.
     */
    private MobileShopAuthType getCartAuthType() {
        // Returns null when there is no provider, so callers must allow for a missing auth type.
        if (getCartContextProvider() == null) {
            return null;
        }
        return getCartContextProvider().getCartContext().getAuthType();
    }

    /**
     * Gets the {@link CartPriceResponse} of the cartPriceRequest or
     * null if the cartPriceRequest is not set.
     *
     * @return The {@link CartPriceResponse} of cartPriceRequested or null
     */
    private CartPriceResponse getCartPriceResponse() {
        // Returns null when there is no provider. The Google Pay branch of handleAppData calls
        // getCart() on this result without checking for null.
        if (getCartContextProvider() == null) {
            return null;
        }
        return getCartContextProvider().getCartContext().getCartPriceResponse();
    }

    /**
     * Shows the customer account error dialog.
     *
     * @param buyRequestBody the buy request body
     * @param buyResp        the buy response
     */
    private void handleAccountErrors(BuyRequestBody buyRequestBody, BuyResponse buyResp) {
        CustomerDataFieldsResponse customerDataFieldsResponse =
                new CustomerDataFieldsResponse(buyResp.getAccountFields());
        // The errors are copied into a new ArrayList because the CustomerDataFragment constructor
        // takes an ArrayList.
        ArrayList<ValidationError> errorList = new ArrayList<>(buyResp.getAccountErrors());
        CustomerDataFragment fragment = new CustomerDataFragment(errorList, customerDataFieldsResponse);
        // The result comes back under REQUEST_BUY_CUSTOMER_DATA_MISSING, and on RESULT_OK the buy
        // is retried from the body stored in the extras.
        fragment.setTargetFragment(BaseCartFragment.this, REQUEST_BUY_CUSTOMER_DATA_MISSING);

        Bundle extras = new Bundle();
        putBuyData(buyRequestBody, extras);
        fragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);

        startFragment(fragment, null);
    }

    /**
     * Saves customer data to SharedPref if enabled in variant-config.
     *
     * @param buyRequestBody The buy request body.
     */
    private void handleAnonymousPurchase(BuyRequestBody buyRequestBody) {
        // Prefill data is kept only when both backend features are on and the session is
        // anonymous.
        if (BackendManager.getActiveBackend().hasFeatureAnonymousPurchase()
                && BackendManager.getActiveBackend().hasFeaturePrefillCustomerDataAtUnregisteredPurchase()
                && MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.ANONYMOUS) {
            Map<String, String> customerFields = buyRequestBody.getCustomerFields();
            // An empty field map leaves the earlier prefill choice untouched.
            if (customerFields.size() >= 1) {
                JSONObject customerFieldsJSON = new JSONObject(customerFields);
                boolean prefillEnabled = false;
                // If the checkbox key is missing or is not a boolean, getBoolean throws. The
                // exception is logged and prefill counts as off, so the saved fields are cleared.
                try {
                    prefillEnabled = customerFieldsJSON.getBoolean(MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (prefillEnabled) {
                    SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, true);
                    SharedPrefs.saveString(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL, customerFieldsJSON.toString());
                } else {
                    SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false);
                    SharedPrefs.saveString(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL, null);
                }
            }
        }
    }

    /**
     * Passes the product errors to the product fragment.
     *
     * @param buyResponse the buy response
     */
    private void handleProductErrors(BuyResponse buyResponse) {
        // Errors are only delivered when a ProductFragment is still on the back stack. Otherwise
        // the product errors are dropped without a message.
        Fragment purchaseFragment = mActivity.getEosFragmentManager().getFragment("ProductFragment");
        if (purchaseFragment != null) {
            ProductFragment productFragment = (ProductFragment) purchaseFragment;
            // The back stack is popped to the product page before the errors are set on it.
            mActivity.getEosFragmentManager().popBackStack("ProductFragment");

            List<ValidationError> errors = buyResponse.getProductErrors();
            productFragment.setErrors(errors);
        }
    }

    /**
     * Error handling for quick checkout.
     *
     * @param errorList list of errors
     */
    private void handleQuickCheckout(ArrayList<ValidationError> errorList) {
        Fragment fragment = getEosFragmentManager().getFragment("ProductFragment");
        if (fragment != null) {
            ProductFragment productFragment = (ProductFragment) fragment;
            productFragment.setErrors(errorList);

            // If the product page is still showing, it only gets the errors and no navigation
            // happens.
            if (!productFragment.isVisible()) { // if the product page was already left, go back.
                getEosFragmentManager().popBackStack("ProductFragment");
            }
        }
    }

    /**
     * Shows the general errors in the summary fragment.
     *
     * @param errorList list of errors
     */
    private void handleRegularPurchase(ArrayList<ValidationError> errorList) {
        // For the global cart the errors go to the summary page. If the page is visible it shows
        // them at once; if not, it is brought back and shows them.
        Fragment purchaseFragment = mActivity.getEosFragmentManager().getFragment("SummaryFragment");
        if (purchaseFragment != null) {
            SummaryFragment summaryFragment = (SummaryFragment) purchaseFragment;

            summaryFragment.setErrors(errorList);
            if (summaryFragment.isVisible()) {
                summaryFragment.showErrors();
            } else {
                mActivity.getEosFragmentManager().popBackStack("SummaryFragment");
            }
        } else {
            LogCat.w(TAG, "handleProductBuyInfo: summary fragment not found to display errors");

            // When no summary page is left on the back stack, a new one is opened carrying the
            // errors so they are still shown.
            SummaryFragment summaryFragment = new SummaryFragment();
            summaryFragment.setErrors(errorList);
            startFragment(summaryFragment, "SummaryFragment");
        }
    }

    private void handleUnknownError() {
        // UNKNOWN_ERROR (-1) makes CustomErrorDialog show its generic message. The same status is
        // used to build the tracked error text so the two match.
        CustomErrorDialog.build(getActivity(), new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR)).show();
        Tracking.getTracker().trackErrorEvent("global",
                CustomErrorDialog.getMessage(getActivity(), new HttpResponseStatus(HttpResponseStatus.UNKNOWN_ERROR), null).toString());
    }

    /**
     * Inserts the specified locations to the database.
     *
     * @param locations a list of locations. this will be inserted to the database
     */
    private void insertLocations(final List<BaseLocation> locations) {
        // Cancelling the earlier task first means only the latest location list is written.
        if (mInsertLocationDbTask != null) {
            mInsertLocationDbTask.cancel(true);
        }
        if (getContext() != null) {
            // The application context is passed so the task does not hold on to the fragment's
            // activity.
            mInsertLocationDbTask = new InsertLocationDbTask(getContext().getApplicationContext(), locations)
                    .execute();
        }
    }

    private void replaceCredits(List<CreditInfo> creditsList) {
        if (mReplaceCreditsDbTask != null) {
            mReplaceCreditsDbTask.cancel(true);
        }
        if (getContext() != null) {
            mReplaceCreditsDbTask = new ReplaceCreditsDbTask(getContext().getApplicationContext(), creditsList)
                    .execute();
        }
    }

    /**
     * Retries the buy request, using the values of a new or updated payment.
     * To do so, the original buy request body is restored from the given bundle.
     *
     * @param extras used to restore the original buy request body
     */
    private void retryBuyRequest(Bundle extras) {
        // The body comes from the Bundle, not from mBuyRequestBody, because the fragment may have
        // been recreated while the payment step was outside the app.
        BuyRequestBody buyRequestBody = extras.getParcelable(EXTRA_BUY_BODY);

        // The payment fields are replaced with the hidden fields of the current cart payment
        // before the request is sent again.
        HashMap<String, String> updatedPaymentValues = new HashMap<>(3);
        PaymentUtil.fillHiddenFields(mActivity, getCartContextProvider().getCartContext().getPayment(),
                updatedPaymentValues);
        buyRequestBody.setPaymentFields(updatedPaymentValues);

        executeBuyRequest(getCartContextProvider(), buyRequestBody);
    }

    /**
     * Save new location to locations database.
     *
     * @param buyRequestBody the buy request body
     */
    private void saveLocation(BuyRequestBody buyRequestBody) {
        if (getActivity() != null) {
            // The current timestamp is passed to getBaseLocations so the saved locations carry the
            // time of this purchase.
            insertLocations(buyRequestBody.getBaseLocations(ServiceUtils.getCurrentTimestamp()));
        }
    }

    private void setCartAuthType(MobileShopAuthType authType) {
        // The set* helpers below assume getCartContextProvider() is not null, unlike the getters,
        // which check for it.
        getCartContextProvider().getCartContext().setAuthType(authType);
    }

    private void setCartPriceRequestBody(CartPriceRequestBody body) {
        getCartContextProvider().getCartContext().setCartPriceRequestBody(body);
    }

    private void setCartPriceResponse(CartPriceResponse response) {
        getCartContextProvider().getCartContext().setCartPriceResponse(response,
                getContext());
    }

    /**
     * Set the payment into the cart context.
     *
     * @param payment The payment to set.
     */
    private void setPayment(Payment payment) {
        getCartContextProvider().getCartContext().setPayment(payment);
    }

    /**
     * Starts a fragment to ask for the payment parameter for the given payment id,
     * using the buy request body.
     *
     * @param payment         the payment used to fill the payment parameter fragment
     * @param buyRequestBody the buy request body
     */
    private void showPaymentParameterFragment(Payment payment, BuyRequestBody buyRequestBody) {
        // The payment parameter form returns under REQUEST_PAYMENT_PARAMETER, and on RESULT_OK the
        // buy is retried from the body kept in the extras.
        PaymentParameterFragment fragment = new PaymentParameterFragment(payment, true, buyRequestBody);

        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_BUY_BODY, buyRequestBody);
        fragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);

        fragment.setTargetFragment(BaseCartFragment.this, REQUEST_PAYMENT_PARAMETER);

        getEosFragmentManager().performFragmentTransaction(fragment, "PaymentParameterFragment");
    }

    /**
     * Stores the used payment locally.
     */
    private void storePaymentLocally() {
        // The payment is stored only after a successful purchase, so the last used payment can be
        // offered again.
        Payment payment = getPayment();
        if (payment != null) {
            new PaymentStoringManager(new QuickCheckoutPaymentRepository(getContext()))
                    .storeLastUsedPaymentLocal(payment);
        }
    }

    /**
     * Track buy request success.
     *
     * @param buyRequestBody the buy request body
     */
    private void trackPurchaseFinished(BuyRequestBody buyRequestBody) {
        if (getContext() != null) {
            Tracking.getTracker().trackSaleEvent(
                    getString(R.string.tickeos_tracking_sale_event_purchase_finished),
                    TrackingCart.getTrackingCartFromCart(buyRequestBody, getContext()));
        }
    }

    /**
     * Deletes the stored global cart and its overhead from DB immediately.
     */
    public void clearGlobalCartContext() {
        CartContextStorage.getInstance(getContext()).clearCartContext();
    }

    /**
     * Executes a product buy request using the given buy request body, informing
     * the given fragment about bought products. If the purchase needs a login,
     * the purchase request will be stored and processed later on.
     *
     * @param buyRequestBody the product buy request body
     */
    public void executeBuyRequest(CartContextProvider cartContextProvider, final BuyRequestBody buyRequestBody) {
        // An empty product list is a caller error and throws at once, before any login or network
        // step.
        if (buyRequestBody.getProducts().size() <= 0) {
            throw new IllegalArgumentException("Missing products in buy request");
        }
        MobileShopAuthType authtype = cartContextProvider.getCartContext().getAuthType();
        // Logged-in users must have confirmed the purchase. AUTHORIZATION users also need a
        // long-lasting JWT, or the login fragment takes over. It re-fires the request through
        // onExecutePurchaseRetry.
        if (authtype == MobileShopAuthType.AUTHORIZATION || authtype == MobileShopAuthType.USER_PASSWORD) {
            if (!MobileShopSession.hasUserConfirmedPurchase(getContext()) || authtype == MobileShopAuthType.AUTHORIZATION && !JWTHelper.isJWTLongLasting(getContext())) {
                // User has to login again to complete purchase process
                PurchaseConfirmationLoginFragment fragment = new PurchaseConfirmationLoginFragment(cartContextProvider, buyRequestBody);
                startFragment(fragment, null);
                return;
            }
        }
        // A Google Pay payment whose fields are still empty starts the Google Pay flow first. The
        // buy is sent once REQUEST_GOOGLE_PAY returns.
        if (isPaymentInitRequired(cartContextProvider, buyRequestBody)) {
            initPayment(cartContextProvider, buyRequestBody);
        } else if (buyRequestBody.checkAndRemoveForgottenProducts() > 0) {
            if (cartContextProvider.getCartContext().getCartPriceRequestBody().checkAndRemoveForgottenProducts() > 0
                    && getEosFragmentManager().getFragment("SummaryFragment") != null) {
                ((SummaryFragment) (getEosFragmentManager().getFragment("SummaryFragment"))).refreshCart();
            }

            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_buy_product_was_removed_title)
                    .setMessage(getContext().getResources().getString(R.string.dialog_buy_product_was_removed))
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getEosFragmentManager().popBackStack();
                        }
                    }).setCancelable(false).show();
        } else {
            // This is kept for onSaveInstanceState. Touch is blocked until doCleanup or
            // handleProductBuyInfo clears the flag.
            this.mBuyRequestBody = buyRequestBody;

            WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());

            // The progress views are looked up here because getView() may be a different view
            // after the fragment is recreated. This needs the view to exist.
            mProgressbarHorizontal = getView().findViewById(R.id.progressbar_horizontal);
            mProgressbarText = getView().findViewById(R.id.progressbar_text);
            updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));

            fireOrRefireBuyRequest(cartContextProvider, buyRequestBody);
        }
    }

    /**
     * Can be called after user successful confirmed his credentials to
     * re-fire the buy request.
     *
     * @param cartContextProvider the cart context provider
     * @param requestBody         The original buy request body
     */
    @Override
    public void onExecutePurchaseRetry(CartContextProvider cartContextProvider, BuyRequestBody requestBody) {
        fireOrRefireBuyRequest(cartContextProvider, requestBody);
    }

    /**
     * Fires or re-fires the buy request.
     * For the re-fire, only the Progress bar and the Callback need to be re-initialised.
     *
     * @param cartContextProvider the cart context provider
     * @param requestBody         The original buy request body
     */
    protected void fireOrRefireBuyRequest(final CartContextProvider cartContextProvider, final BuyRequestBody requestBody) {
        LogCat.i(TAG, "fireOrRefireBuyRequest() ");

        // This is set again here because the retry path through onExecutePurchaseRetry skips
        // executeBuyRequest.
        mBuyRequestBody = requestBody;
        onPreRequest();

        TickeosPostRequest<BuyResponse> request = new BuyRequest(getActivity(), requestBody);
        // Auto logout is off so a 401 reaches authErrorListener, which decides whether to ask for
        // a login again or to log out.
        request.setAutoLogout(false);
        AuthenticationErrorListener authErrorListener = new AuthenticationErrorListener() {
            @Override
            public void onUserAuthentificationWrong() {
                MobileShopAuthType authType = MobileShopSession.getAuthType(getContext());
                // Logged-in sessions lose the purchase confirmation and are offered a new login
                // that resumes this same request. Any other non-anonymous session is logged out.
                if (authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION) {
                    // Clear the purchase confirmation flag
                    MobileShopSession.setPurchaseConfirmation(getActivity(), false);

                    AlertDialog.Builder customErrorDialog = CustomErrorDialog.build(getActivity(), new HttpResponseStatus(HttpResponseStatus.UNAUTHORIZED));
                    customErrorDialog.setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PurchaseConfirmationLoginFragment fragment = new PurchaseConfirmationLoginFragment(cartContextProvider, requestBody);
                            startFragment(fragment, null);
                        }
                    });

                    //Show dialog to notify user, that the credentials where wrong
                    Dialog dialog = customErrorDialog.create();
                    dialog.show();

                    Tracking.getTracker().trackErrorEvent("global",
                            CustomErrorDialog.getMessage(getActivity(), new HttpResponseStatus(HttpResponseStatus.UNAUTHORIZED), null).toString());
                } else {
                    if (MobileShopSession.getAuthType(getActivity()) != MobileShopAuthType.ANONYMOUS) {
                        MobileShopSession.logout(getActivity());
                    }

                    CustomErrorDialog.build(getActivity(), new HttpResponseStatus(HttpResponseStatus.UNAUTHORIZED)).show();
                    Tracking.getTracker().trackErrorEvent("global",
                            CustomErrorDialog.getMessage(getActivity(), new HttpResponseStatus(HttpResponseStatus.UNAUTHORIZED), null).toString());
                }
            }
        };

        // The error handler is built once and then reused. It keeps the cart provider passed on
        // the first call, even if later calls pass a different one.
        if (mErrorHandler == null) {
            mErrorHandler = new PurchaseErrorHandler(getActivity(), cartContextProvider, this);
        }

        mRequestHandler = new RequestHandler<BuyResponse>(authErrorListener, this) {
            @Override
            protected void doCleanup() {
                // The cleanup undoes the touch block and the progress bar set in executeBuyRequest
                // or onPrePurchaseRetry.
                WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
                updateProgressBar(false, "");
                onPostRequest();
            }

            @Override
            protected void onRequestFailed(RequestResult<BuyResponse> result) {
                HttpResponseStatus status = result.getResponse().getHttpResponseStatus();

                mErrorHandler.onErrorOccured(status, requestBody);
            }

            @Override
            protected void doAuth() {
                PurchaseConfirmationLoginFragment fragment = new PurchaseConfirmationLoginFragment(cartContextProvider, requestBody);
                startFragment(fragment, null);
            }

            @Override
            protected void handleResponse(BuyResponse response) {
                handleProductBuyInfo(requestBody, response);
            }
        }.execute(request);
    }

    /**
     * Return the {@link CartContextProvider} inserted
     * by argument during the creation of the fragment or
     * the global one if not provided.
     *
     * @return The {@link CartContextProvider} from arguments
     * or the global one.
     */
    public CartContextProvider getCartContextProvider() {
        // A cart context passed in the arguments, such as one for quick checkout, takes priority
        // over the global stored cart.
        if (getArguments() != null && getArguments().containsKey(ARG_CART_CONTEXT)) {
            return getArguments().getParcelable(ARG_CART_CONTEXT);
        }

        return CartContextStorage.getInstance(getContext());
    }

    /**
     * Gets the {@link CartPriceRequestBody} of the cartPriceRequest or
     * null if the cartPriceRequest is not set.
     *
     * @return The {@link CartPriceRequestBody} of cartPriceRequest or null
     */
    protected CartPriceRequestBody getCartPriceRequestBody() {
        if (getCartContextProvider() == null) {
            return null;
        }
        return getCartContextProvider().getCartContext().getCartPriceRequestBody();
    }

    /**
     * Get the global cart context.
     *
     * @return The global CartContext.
     */
    public CartContext getGlobalCartContext() {
        return CartContextStorage.getInstance(getContext()).getCartContext();
    }

    /**
     * Gets the {@link Payment} of the cart context or
     * null if no cart context provider is available.
     *
     * @return The {@link Payment} of the cart context or null
     */
    protected Payment getPayment() {
        if (getCartContextProvider() == null) {
            return null;
        }
        return getCartContextProvider().getCartContext().getPayment();
    }

    /**
     * Process app data if the buy response requires an app.
     *
     * @param requestBody The body of the buy request.
     * @param response    The response fo the created buy request.
     */
    protected void handleAppData(BuyRequestBody requestBody, BuyResponse response) {
        App appData = response.getAppData();
        // MobilePay goes ahead only if the availability status is AVAILABLE and the app is
        // installed. If it is not installed, the user is sent to install it and no purchase
        // happens.
        if ("mobile_pay".equals(appData.getId())) {
            MobilePayAccessor mobilePayAccessor = new MobilePayAccessor();
            if (mobilePayAccessor.isAvailable(getContext()).getStatus() == FeatureChecker.AVAILABLE) {
                if (mobilePayAccessor.isMobilePayAppInstalled(getContext())) {
                    Bundle extras = new Bundle();
                    putBuyData(requestBody, extras);
                    // The redirectUri payment field is registered as a done uri so the return from
                    // MobilePay comes back under REQUEST_MOBILEPAY_PAYMENT. Without that field,
                    // MobilePay is not started at all.
                    String paymentDoneUri = requestBody.getPaymentFields().get("redirectUri");
                    if (paymentDoneUri != null) {
                        Uri doneUri = Uri.parse(paymentDoneUri);
                        mActivity.putBrowserData(doneUri, this, REQUEST_MOBILEPAY_PAYMENT, extras);
                        startActivityForResult(mobilePayAccessor.getStartIntent(getContext(), (AppMobilePay) appData),
                                REQUEST_MOBILEPAY_PAYMENT);
                    }
                } else {
                    startActivity(new MobilePayAccessor().getInstallIntent(getContext()));
                }
            }
        } else if ("google_pay".equals(appData.getId())) {
            // If Google Pay is not available or not ready, nothing happens and no message is
            // shown.
            if (GooglePayAccessor.isAvailable(getContext()) == ConnectionResult.SUCCESS &&
                    GooglePayAccessor.getInstance(getContext()).isReadyToPay()) {
                GooglePayAccessor.getInstance(getContext()).startPayment(getActivity(),
                        ((GooglePayApp) appData).getInitParametersGooglePay(), REQUEST_GOOGLE_PAY,
                        getCartPriceResponse().getCart().getTotalPrice()
                );
            }
        }
    }

    /**
     * Opens the payment page, either in the external browser or in the
     * browser interaction fragment.
     *
     * @param data            data to open the browser interaction fragment
     * @param requestBody the buy request body
     */
    protected void handleBrowserData(BrowserData data, BuyRequestBody requestBody) {
        Bundle extras = new Bundle();
        putBuyData(requestBody, extras);

        if ("browser".equals(data.getType())) {

            // If the response has a PayPal token, Magnes is initialised with it before the browser
            // opens.
            if (data.getPaypalToken() != null) {
                MagnesAccessor.init(getContext(), data.getPaypalToken());
            }

            Uri doneUri = requestBody.getPaymentDoneUri();
            // The done uri is registered so the browser's return is handled as
            // REQUEST_BUY_BY_DONE_URL. The flag marks that the purchase goes on outside the app.
            if (doneUri != null) {
                mActivity.putBrowserData(doneUri, this, REQUEST_BUY_BY_DONE_URL, extras);
                mSaveTempCartPriceResponse = true;
            }

            CustomtabsAccessor.startBrowser(mActivity, Uri.parse(data.getRedirectUrl()));
        } else {
            // For any other type the payment page opens in the app. Its done and cancel URLs are
            // the ones that end the interaction.
            Uri url = mActivity.generateRedirectUrl(data, this, REQUEST_BROWSER_BUY, requestBody);
            String headline = getString(R.string.headline_payment_list);
            BrowserInteractionFragment fragment = new BrowserInteractionFragment(url.toString(), data.getDoneUrl(),
                    data.getCancelUrl(), headline, true);
            fragment.initArguments().putParcelable(EXTRA_EXTRAS, extras);
            fragment.setTargetFragment(BaseCartFragment.this, REQUEST_BUY_BY_DONE_URL);
            mActivity.getEosFragmentManager().performFragmentTransaction(fragment, "BrowserInteractionFragment");
        }
    }

    /**
     * Processes a product buy response.
     * Depending on the response, checkout will be retried, the browser interaction fragment will
     * be shown, or the buy process will end, showing possible errors, if any.
     *
     * @param buyRequest  the request to which the given response is an answer
     * @param buyResponse the product buy response
     */
    public void handleProductBuyInfo(BuyRequestBody buyRequest, BuyResponse buyResponse) {
        // The touch block and progress bar are cleared before anything else, because any branch
        // below may show a dialog or start navigation.
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
        updateProgressBar(false, "");

        // The purchase confirmation is revoked only when the purchase does not go on to a browser
        // or an external app. Those flows re-send the request and still need the confirmation.
        if (!buyResponse.requiresBrowserRequest() && !buyResponse.requiresAppCall()) {
            // Revoke user purchase confirmation if buy request was successfully finished.
            MobileShopSession.revokePurchaseConfirmation(getActivity(), false);
        }

        // The checks run in this order, and only the first one that matches is handled. App and
        // browser flows come before errors, then general, payment and consent errors, then product
        // errors, then account errors.
        if (buyResponse.requiresAppCall()) {
            handleAppData(buyRequest, buyResponse);
        } else if (buyResponse.requiresBrowserRequest()) {
            handleBrowserData(buyResponse.getBrowserData(), buyRequest);
        } else if (buyResponse.getPayment() != null) {
            addPayment(buyResponse.getPayment(), buyRequest);
        } else if (buyResponse.hasGeneralErrors() || buyResponse.hasPaymentErrors() || buyResponse.hasCustomerConsentErrors()) {
            ArrayList<ValidationError> errorList = new ArrayList<>();

            errorList.addAll(buyResponse.getGeneralErrors());
            errorList.addAll(buyResponse.getPaymentErrors());
            errorList.addAll(buyResponse.getCustomerConsentErrors());

            if (getCartContextProvider().isGlobal()) { // It's the global cart
                handleRegularPurchase(errorList);
            } else { // It's the quick checkout.
                handleQuickCheckout(errorList);
            }
        } else if (buyResponse.hasProductErrors()) {
            handleProductErrors(buyResponse);
        } else if (buyResponse.hasAccountErrors()) {
            handleAccountErrors(buyRequest, buyResponse);
        } else {
            // A purchase counts as successful if it returned an order with tickets, credits, or
            // both. If neither is present, the unknown error is shown and nothing is stored.
            boolean isOrderSuccess = buyResponse.getOrder() != null && buyResponse.getOrder().hasTickets();
            boolean isCreditResponseSuccess = buyResponse.hasCredits();
            if (!isOrderSuccess && !isCreditResponseSuccess) {
                handleUnknownError();
            } else {
                trackPurchaseFinished(buyRequest);

                storePaymentLocally();

                saveLocation(buyRequest);

                handleAnonymousPurchase(buyRequest);

                choseTabToShowFromTicketValidityBegin(buyResponse);

                // The cart is cleared only after the steps above, which still read the payment and
                // the request body.
                clearGlobalCartContext();

                mActivity.getEosFragmentManager().showFragmentAfterPurchase(false);

                TickeosLibraryInternal.notifyListenerPurchaseFinished(isOrderSuccess, isCreditResponseSuccess);
            }
        }
    }

    /**
     * Called after the buy request has finished.
     */
    protected void onPostRequest() {
    }

    /**
     * Called before the buy request is fired.
     */
    protected void onPreRequest() {
    }

    /**
     * Starting google pay payment process.
     *
     * @param cartContextProvider the cart context provider
     * @param requestBody         buy request body
     */
    public void initPayment(CartContextProvider cartContextProvider, BuyRequestBody requestBody) {
        Payment payment = cartContextProvider.getCartContext().getPayment();
        // This reads the cart price response without a null check, so a cart price response must
        // already exist before initPayment is called.
        BigDecimal price = cartContextProvider.getCartContext().getCartPriceResponse().getCart().getTotalPrice();
        if (payment != null && "logpay_wallet_google_pay".equals(payment.getId())) {
            if (payment.getInitParameters() != null) {
                InitParametersGooglePay params = (InitParametersGooglePay) payment.getInitParameters();
                // Google Pay starts only when Play Services reports SUCCESS, at least one card
                // network is supported, and the device is ready to pay. Otherwise the Google Pay
                // failure message is shown and tracked.
                if (GooglePayAccessor.isAvailable(getContext()) == ConnectionResult.SUCCESS &&
                        params.getSupportedCardNetworks().size() > 0 &&
                        GooglePayAccessor.getInstance(getContext()).isReadyToPay()) {
                    GooglePayAccessor.getInstance(getContext()).startPayment(getActivity(), params, REQUEST_GOOGLE_PAY, price);
                } else {
                    String message = getString(R.string.tickeos_payment_failed_googlepay);
                    CustomErrorDialog.build(getContext(), message).show();
                    Tracking.getTracker().trackErrorEvent("global", message);
                }
            } else {
                String message = getString(R.string.tickeos_payment_failed_googlepay);
                CustomErrorDialog.build(getContext(), message).show();
                Tracking.getTracker().trackErrorEvent("global", message);
            }
        }
    }

    /**
     * Checking if payment requires init call.
     *
     * @param cartContextProvider the cart context provider
     * @param requestBody         buy request body
     * @return true if a google pay payment field is not filled yet
     */
    protected boolean isPaymentInitRequired(CartContextProvider cartContextProvider, BuyRequestBody requestBody) {
        Payment payment = cartContextProvider.getCartContext().getPayment();
        Map<String, String> filledPaymentFields = requestBody.getPaymentFields();
        LogCat.v(TAG, "isPaymentInitRequired payment=" + payment + " filledPaymentFields=" + filledPaymentFields);
        // Only a logpay_wallet_google_pay payment can need an init step. It does when any layout
        // field is missing from the filled map or maps to null.
        if (payment != null && "logpay_wallet_google_pay".equals(payment.getId())) {
            for (BaseLayoutBlock block : payment.getLayoutBlocks()) {
                for (BaseLayoutField field : block.getFields()) {
                    if (!filledPaymentFields.containsKey(field.getName()) ||
                            filledPaymentFields.get(field.getName()) == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BROWSER_BUY) {
            if (resultCode == Activity.RESULT_OK) {
                retryBuyRequest(data.getParcelableExtra(EXTRA_EXTRAS));
            }
        } else if (requestCode == REQUEST_BUY_BY_DONE_URL) {
            // The done uri is removed whatever the result, so an old registration cannot catch a
            // later browser return.
            mActivity.removeDoneUri(data);
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getParcelableExtra(EXTRA_EXTRAS);
                // If the result carries an EXTRA_DATA bundle, it replaces the extras as the source
                // of the buy body.
                Bundle buyRequestBodyExtra = data.getBundleExtra(TickeosActivity.EXTRA_DATA);
                if (buyRequestBodyExtra != null) {
                    extras = buyRequestBodyExtra;
                }
                retryBuyRequest(extras);
            }
        } else if (requestCode == REQUEST_MOBILEPAY_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                retryBuyRequest(data.getParcelableExtra(EXTRA_EXTRAS));
            }
        } else if (requestCode == REQUEST_GOOGLE_PAY) {
            // The buy is retried only if the Google Pay accessor accepts the result, and only when
            // Google Pay is still available.
            if (GooglePayAccessor.isAvailable(getContext()) == ConnectionResult.SUCCESS &&
                    GooglePayAccessor.getInstance(getContext()).handleAppResult(resultCode, data)) {
                retryBuyRequest(data.getParcelableExtra(EXTRA_EXTRAS));
            }
        } else if (requestCode != REQUEST_BUY_CUSTOMER_DATA_MISSING) {
            if (requestCode == REQUEST_PAYMENT_PARAMETER) {
                if (resultCode == Activity.RESULT_OK) {
                    retryBuyRequest(data.getParcelableExtra(EXTRA_EXTRAS));
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            retryBuyRequest(data.getParcelableExtra(EXTRA_EXTRAS));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogCat.v(TAG, "onCreate() this=" + this);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cart) {
            showSummaryFragment();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // The stored cart context is told about the pause before the fragment pauses.
        CartContextStorage.getInstance(getContext()).onPause();
        super.onPause();
    }

    @Override
    public void onPrePurchaseRetry() {
        // Block touch input while the purchase is running
        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());

        updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));

        onPreRequest();
    }

    @SuppressLint("ResourceType")
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem cartItem = menu.findItem(R.id.action_cart);

        if (cartItem != null) {
            CartPriceRequestBody cartPriceRequestBody = getGlobalCartContext().getCartPriceRequestBody();
            // The cart icon shows only if the backend has a shopping cart, the user is logged in,
            // and the global cart holds products or a voucher.
            if (BackendManager.getActiveBackend().hasFeatureShoppingCart() && MobileShopSession.isAuthenticated(getActivity()) &&
                    cartPriceRequestBody != null &&
                    (!cartPriceRequestBody.getCart().getProducts().isEmpty() || cartPriceRequestBody.getCart().hasVoucher())) {

                View cartExpandedView = cartItem.getActionView();
                final TextView cartQuantity = cartExpandedView.findViewById(R.id.tickeos_menu_item_cart_quantity);

                // When the cart holds only a voucher, the icon shows but its count and spoken
                // description are not set here.
                if (cartQuantity != null && !cartPriceRequestBody.getCart().getProducts().isEmpty()) {
                    cartQuantity.setText(String.valueOf(cartPriceRequestBody.getCart().getProducts().size()));

                    cartExpandedView.setContentDescription(getContext().getResources().getQuantityString(R.plurals.tickeos_talkback_cart_menu, cartPriceRequestBody.getCart().getProducts().size(),
                            cartPriceRequestBody.getCart().getProducts().size()));
                }

                // An action view does not send taps to onOptionsItemSelected by itself, so they
                // are passed on by hand.
                cartExpandedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(cartItem);
                    }
                });

                cartItem.setVisible(true);
            } else {
                cartItem.setVisible(false);
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPurchaseCanceled() {
        // A cancelled purchase drops the whole global cart, not just the pending request.
        updateProgressBar(false, "");

        // Re-enable touch input
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());

        TickeosLibraryInternal.notifyListenerPurchaseInterrupted();

        // call this to delete the stored global cart and its overhead from DB immediately
        clearGlobalCartContext();
        mActivity.getEosFragmentManager().showFragmentAfterPurchase(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A running request is cancelled and marked pending. onViewCreated sends the saved body
        // again through executeBuyRequest, which repeats the login and product checks.
        if (mRequestHandler != null && mRequestHandler.isRunning()) {
            mRequestHandler.cancel();
            outState.putBoolean(KEY_REQUEST_PENDING, true);
            outState.putParcelable(KEY_BUY_REQUEST_BODY, mBuyRequestBody);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Update the cart menu item
        if (getGlobalCartContext().getCartPriceRequestBody() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onStartingErrorHandling() {
        // The navigation button is turned on again, along with clearing the progress bar and touch
        // block, before PurchaseErrorHandler shows its own handling.
        getNavigationController().setButtonEnabled(true);
        updateProgressBar(false, "");
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
    }

    @Override
    public void onUnhandledError(HttpResponseStatus status) {
        // if an unknown error occurs fall back to the standard error handling.
        onError(status);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both the pending flag and the body are required. A flag with no body does not start a
        // request again.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_REQUEST_PENDING, false) && savedInstanceState.containsKey(KEY_BUY_REQUEST_BODY)) {
            BuyRequestBody requestBody = savedInstanceState.getParcelable(KEY_BUY_REQUEST_BODY);
            executeBuyRequest(getCartContextProvider(), requestBody);
        }
    }

    /**
     * Adds the given buy request body to the given bundle, using EXTRA_BUY_BODY as
     * key.
     *
     * @param buyRequestBody the buy request body to be added
     * @param extras         the bundle that is used to add the request body
     * @see #REQUEST_BUY_BY_DONE_URL
     */
    protected void putBuyData(BuyRequestBody buyRequestBody, Bundle extras) {
        extras.putParcelable(EXTRA_BUY_BODY, buyRequestBody);
    }

    protected void showSummaryFragment() {
        // If this fragment was opened from the summary page, a plain pop is enough. Otherwise the
        // back stack is popped to an existing summary page, or a new one is opened.
        if (getTargetFragment() instanceof SummaryFragment) {
            getEosFragmentManager().popBackStack();
        } else if (mActivity.getEosFragmentManager().getFragment("SummaryFragment") != null) {
            mActivity.getEosFragmentManager().popBackStack("SummaryFragment");
        } else {
            mActivity.getEosFragmentManager().performFragmentTransaction(new SummaryFragment(), "SummaryFragment");
        }
    }
}
