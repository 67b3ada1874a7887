/*
 * Confirms a purchase by having the user sign in again, by password or by a biometric prompt, and
 * then sends the buy request. onCreate reads the request body from the arguments and restores the
 * phase. onResume chooses between the biometric and password phases. onCreateView swaps the buy
 * button to suit the payment type. Once login succeeds, onLoginSuccessfull either initialises the
 * payment, stops because products were removed, or fires a BuyRequest through a RequestHandler
 * whose cleanup undoes the progress bar and touch blocking. mPhase and mRequestHandler are written
 * across several callbacks, and a request still running at save time is cancelled and replayed in
 * onViewCreated.
 */
package de.rendavia.mticket.fragment.login.purchase;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.FeatureChecker;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.biometric.BiometricConfirmationAccessor;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.PurchaseErrorHandler;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.context.QuickBuyCartContext;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.JWTHelper;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.buy.BuyResponse;
import de.rendavia.mticket.model.cartprice.Cart;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.buy.BuyRequest;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.math.BigDecimal;

/**
 * Fragment for the actual confirmation of a buy operation. The user is
 * prompted to enter the password and then the buy request is fired.
 */
public class PurchaseConfirmationLoginFragment extends BaseLoginFragment implements DialogInterface.OnCancelListener {

    /**
     * Tag passed to LogCat for this fragment's log lines.
     */
    public static final String TAG = "PurchaseConfirmationLoginFragment";

    /**
     * Argument key holding the BuyRequestBody; the class-name prefix keeps it apart from other
     * keys in the same arguments bundle, such as the cart context key.
     */
    private static final String ARG_REQUEST = PurchaseConfirmationLoginFragment.class.getName() + ".REQUEST";

    private static final String KEY_USERNAME = PurchaseConfirmationLoginFragment.class.getName() + ".USERNAME";
    private static final String KEY_PASSWORD = PurchaseConfirmationLoginFragment.class.getName() + ".PASSWORD";
    /**
     * Saved-state keys; only KEY_REMEMBER_LOGIN, KEY_PHASE and KEY_REQUEST_PENDING are written in
     * onSaveInstanceState and read back on restore.
     */
    private static final String KEY_REMEMBER_LOGIN = PurchaseConfirmationLoginFragment.class.getName() + ".REMEMBER_LOGIN";
    private static final String KEY_PHASE = PurchaseConfirmationLoginFragment.class.getName() + ".PHASE";
    /**
     * Set to true only when a buy request was still running at save time and was cancelled;
     * onViewCreated uses it to run the login-success path again.
     */
    private static final String KEY_REQUEST_PENDING = PurchaseConfirmationLoginFragment.class.getName() + ".REQUEST_PENDING";
    private static final String KEY_DIALOG_STATE = PurchaseConfirmationLoginFragment.class.getName() + ".DIALOG_STATE";

    /**
     * PHASE_NONE means no confirmation method chosen yet, PHASE_FINGERPRINT means the biometric
     * prompt is in use, and PHASE_PASSWORD means the password field is used; PHASE_PASSWORD is
     * public so callers can pass it to setPhase.
     */
    private static final int PHASE_NONE = 0;
    private static final int PHASE_FINGERPRINT = 1;
    public static final int PHASE_PASSWORD = 2;

    /**
     * Read from the arguments in onCreate; stays null if the arguments lack ARG_REQUEST, and the
     * buy and retry paths use it without a null check.
     */
    private BuyRequestBody mRequestBody;
    /**
     * Handler of the most recent request; replaced each time the request is fired and checked in
     * onSaveInstanceState for a running request.
     */
    private RequestHandler<BuyResponse> mRequestHandler;
    /**
     * Created once in onCreateView and kept across view recreation; it receives failures other
     * than 401 together with the request body.
     */
    private PurchaseErrorHandler mErrorHandler;
    /**
     * Last rememberLogin value from a successful login, saved so a replayed request after
     * recreation uses the same value.
     */
    private boolean mRememberLogin;
    private int mPhase = PHASE_NONE;
    /**
     * Created in onResume, or in onCreate when restoring into the fingerprint phase, and released
     * in onDestroy.
     */
    private BiometricConfirmationAccessor mBiometricAccessor = null;

    /**
     * Stores the cart context in the arguments only when it is a non-global QuickBuyCartContext,
     * so a global context is not carried in the bundle; the request body is always stored under
     * ARG_REQUEST.
     */
    public PurchaseConfirmationLoginFragment(CartContextProvider cartContextProvider, BuyRequestBody buyRequestBody) {
        this();
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        if (!cartContextProvider.isGlobal() && cartContextProvider instanceof QuickBuyCartContext) {
            QuickBuyCartContext quickBuyCartContext = (QuickBuyCartContext) cartContextProvider;
            getArguments().putParcelable(BaseCartFragment.ARG_CART_CONTEXT, quickBuyCartContext);
        }

        getArguments().putParcelable(ARG_REQUEST, buyRequestBody);
    }


    /**
     * No-argument constructor used when the framework recreates the fragment; all state then comes
     * from the arguments and the saved bundle.
     */
    public PurchaseConfirmationLoginFragment() {
        super();
    }

    /**
     * This screen always needs authentication (see isAuthenticationRequired), so an anonymous
     * purchase is rejected with an exception.
     */
    @Override
    protected void doAnonymousPurchase() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    /**
     * This methods fires the buy request or refires the buy request when a
     * purchase is retried.
     */
    private void fireOrRefireBuyRequest() {
        LogCat.i(TAG, "fireOrRefireBuyRequest() ");
        // Marks the same body as started on every call; a retry reuses mRequestBody rather than
        // building a new one.
        mRequestBody.setBuyRequestStarted();

        BuyRequest mRequest = new BuyRequest(getActivity(), mRequestBody);
        mRequestHandler = new RequestHandler<BuyResponse>(this) {

            @Override
            protected void onRequestFailed(RequestResult<BuyResponse> responseWrapper) {
                HttpResponseStatus status = responseWrapper.getResponse().getHttpResponseStatus();
                if (status.getStatusCode() == HttpResponseStatus.UNAUTHORIZED) {
                    CharSequence title = getActivity().getText(R.string.error_wrong_confirm_auth_title);
                    CharSequence message = getActivity().getText(R.string.error_wrong_confirm_auth);
                    CustomErrorDialog.build(getActivity()).setTitle(title).setMessage(message).show();
                    Tracking.getTracker().trackErrorEvent("global", message.toString());
                } else {
                    mErrorHandler.onErrorOccured(status, mRequestBody);
                }
                MobileShopSession.revokePurchaseConfirmation(mActivity, true);
            }

            @Override
            protected void handleResponse(BuyResponse response) {
                // A successful response is handed to the inherited handleProductBuyInfo together
                // with the body that produced it.
                handleProductBuyInfo(mRequestBody, response);
            }

            @Override
            protected void handleHttpError(BaseHttpResponse response) {
                //nothing to do
            }

            @Override
            protected void doCleanup() {
                LogCat.i(TAG, "doCleanup()");
                onPostLogin();
                updateProgressBar(false, "");

                WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
            }

        };
        mRequestHandler.execute(mRequest);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing result intent is replaced with an empty one, so the extras can be attached and
        // the base class never receives null.
        if (null == data) {
            data = new Intent();
        }
        // For REQUEST_MOBILEPAY_PAYMENT and REQUEST_GOOGLE_PAY with RESULT_OK, the buy data is
        // attached under EXTRA_EXTRAS before the base class handles the result.
        if ((requestCode == REQUEST_MOBILEPAY_PAYMENT) || (requestCode == REQUEST_GOOGLE_PAY)) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = new Bundle();
                putBuyData(mRequestBody, extras);
                data.putExtra(BaseFragment.EXTRA_EXTRAS, extras);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Get the button text from a given payment object.
     *
     * @param cartPriceResponse The cart price response to display the value.
     * @param payment           The payment.
     * @return The button text.
     */
    private String getBuyButtonText(CartPriceResponse cartPriceResponse, Payment payment) {
        String buttonText = null;
        if (payment.hasAdditionalStep()) {
            buttonText = getString(R.string.login_btn_confirm);
        } else {
            if (cartPriceResponse != null && cartPriceResponse.getCart() != null) {
                Cart cart = cartPriceResponse.getCart();
                if (cart.getTotalPrice().compareTo(BigDecimal.ZERO) == 0) {
                    if (getGlobalCartContext().hasOnlyCredits()) {
                        buttonText = getString(R.string.login_btn_buy_validate);
                    } else {
                        buttonText = getString(R.string.login_btn_buy_price_zero);
                    }
                } else {
                    String price;
                    if (!payment.hasFee() || !payment.getFee().hasTotalPrice()) {
                        price = FormatUtils.formatPrice(cart.getTotalPrice(), cart.getCurrency());
                    } else {
                        price = FormatUtils.formatPrice(payment.getFee().getTotalPrice(), cart.getCurrency());
                    }
                    buttonText = String.format(getString(R.string.login_btn_buy_for), price);
                }
            } else {
                buttonText = getString(R.string.login_btn_buy_short);
            }
        }
        return buttonText;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog forces the password phase, so the next onResume does not show the
        // biometric prompt again.
        mPhase = PHASE_PASSWORD;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTrackLoginButton(getString(R.string.tickeos_tracking_purchase_confirmation_login_button_buy));
        setTrackForgotPasswordButton(getString(R.string.tickeos_tracking_purchase_confirmation_login_button_forgot_password));
        if ((getArguments() != null) && getArguments().containsKey(ARG_REQUEST)) {
            mRequestBody = getArguments().getParcelable(ARG_REQUEST);
            LogCat.v(TAG, "onCreate getArguments().containsKey(ARG_REQUEST)");
        }
        // The restored phase keeps a biometric confirmation in progress across recreation, and the
        // accessor is rebuilt for it.
        if (null != savedInstanceState) {
            mPhase = savedInstanceState.getInt(KEY_PHASE);
            if (mPhase == PHASE_FINGERPRINT && null == mBiometricAccessor) {
                mBiometricAccessor = new BiometricConfirmationAccessor(getActivity(), this);
            }
        }
    }

    /**
     * Reuses the normal login view with password and replaces the login button
     * with a buy button matching the selected payment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Anonymous buying is turned off before the base view is built, so the base layout is
        // created without that option.
        setBuyAnonEnabled(false);
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setAllowNameChange(false);
        hideRegisterButtons();

        // When payment is null, none of the branches below runs and the base layout's button
        // stays.
        Payment payment = getCartContextProvider().getCartContext().getPayment();
        CartPriceResponse cartPriceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
        if (payment != null) {

            // Google Pay replaces the buy button only when the service reports SUCCESS and is ready
            // to pay. Otherwise the base layout's button stays in place.
            if (payment.getId().equalsIgnoreCase("logpay_wallet_google_pay")) {

                if (GooglePayAccessor.isAvailable(getContext()) == ConnectionResult.SUCCESS) {
                    if (GooglePayAccessor.getInstance(getContext()).isReadyToPay()) {

                        // The Google Pay button replaces every view in the container, and its
                        // click goes directly to the login flow.
                        mButtonContainer.removeAllViews();

                        mButtonLogin = inflater.inflate(R.layout.buy_with_googlepay_button, mButtonContainer, false);
                        mButtonLogin.setOnClickListener(v -> this.onClickLogin());
                        mButtonContainer.addView(mButtonLogin);
                        mButtonContainer.setVisibility(View.VISIBLE);
                    }
                }
            } else if (payment.getType().equalsIgnoreCase("paypal")) {
                // The PayPal button replaces the default one only when the feature check returns
                // AVAILABLE.
                int featureCheck = new FeatureChecker(getContext()).isAvailable(payment.getNeededFeatures());
                if (featureCheck == FeatureChecker.AVAILABLE) {

                    mButtonContainer.removeAllViews();
                    // A stored PayPal account gets the "buy" button. Otherwise the "proceed"
                    // button is used, with the logo on the right only when the app language is
                    // "de".
                    if (payment.isStored()) {
                        mButtonLogin = inflater.inflate(R.layout.tickeos_button_buy_with_paypal_logo_left, mButtonContainer, false);
                    } else {
                        if (ResourceUtils.getAppLanguageISO(getContext().getResources()).equals("de")) {
                            mButtonLogin = inflater.inflate(R.layout.tickeos_button_proceed_with_paypal_logo_right, mButtonContainer, false);
                        } else {
                            mButtonLogin = inflater.inflate(R.layout.tickeos_button_proceed_with_paypal_logo_left, mButtonContainer, false);
                        }
                    }
                    // BUTTON_ID_PAYPAL is set on the inflated PayPal button before it is added and
                    // given its click listener.
                    mButtonLogin.setId(BUTTON_ID_PAYPAL);
                    mButtonContainer.addView(mButtonLogin);
                    mButtonLogin.setOnClickListener(this);
                }
            } else {
                mButtonContainer.removeAllViews();

                // Inflating with attach set to true returns the container rather than the new
                // button, so the button is then found by its id.
                View v = inflater.inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
                mButtonLogin = v.findViewById(R.id.btn_login);
                // Only a Button gets the payment-specific label; any other view type keeps its
                // layout text but is still made visible and clickable.
                if (mButtonLogin instanceof Button) {
                    ((Button) mButtonLogin).setText(getBuyButtonText(cartPriceResponse, payment));
                }
                mButtonLogin.setVisibility(View.VISIBLE);
                mButtonLogin.setClickable(true);
                mButtonLogin.setOnClickListener(this);
            }
        }

        if (mErrorHandler == null) {
            mErrorHandler = new PurchaseErrorHandler(getActivity(), getCartContextProvider(), this);
        }

        // The password field gets focus and keyboard only when no error dialog is showing and no
        // phase has been chosen yet, so the keyboard does not pop up over an error or during a
        // restored phase.
        if (!mErrorHandler.isShowing() && mPhase == PHASE_NONE) {
            EosViewUtils.setKeyboardFocus(mEditTextPassword);
        }

        // IME_ACTION_ID_CUSTOM is matched in onEditorAction to trigger the buy button from the
        // keyboard.
        mEditTextPassword.setImeActionLabel(getResources().getString(R.string.login_btn_buy_short), IME_ACTION_ID_CUSTOM);
        mEditTextPassword.setOnEditorActionListener(this);

        // When CHECKBOX_LOGIN is false, the checkbox is unchecked and made INVISIBLE, which keeps
        // its layout space. Otherwise its state comes from CHECKBOX_CONFIRM_PURCHASE, which
        // defaults to unchecked.
        if (null != mCheckboxStayLoggedIn) {
            mCheckboxStayLoggedIn.setText(mActivity.getResources().getString(R.string.login_confirm_chk_stay));
            if (!SharedPrefs.readBoolean(mActivity, MobileShopPrefKey.CHECKBOX_LOGIN, true)) {
                mCheckboxStayLoggedIn.setChecked(false);
                mCheckboxStayLoggedIn.setVisibility(View.INVISIBLE);
            } else {
                boolean confirm = SharedPrefs.readBoolean(mActivity, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, false);
                mCheckboxStayLoggedIn.setChecked(confirm);
                mCheckboxStayLoggedIn.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // The reference is dropped so the accessor, created with the activity and this fragment,
        // is not held past onDestroy.
        if (null != mBiometricAccessor) {
            mBiometricAccessor = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The custom IME action is always consumed, but it clicks the buy button only when that
        // button is enabled.
        if (actionId == IME_ACTION_ID_CUSTOM) {
            if (mButtonLogin.isEnabled()) {
                onClick(mButtonLogin);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onExecutePurchaseRetry(CartContextProvider cartContextProvider, BuyRequestBody buyRequestBody) {
        // Both arguments are ignored; the retry reuses this fragment's own mRequestBody.
        fireOrRefireBuyRequest();
    }

    /**
     * If the login could be successfully performed, the payment is initialised
     * if required, otherwise the buy request is fired unless products had to be
     * removed from the cart.
     */
    @Override
    public void onLoginSuccessfull(boolean rememberLogin) {
        // The remember choice is kept for state saving and passed to the session as the purchase
        // confirmation.
        mRememberLogin = rememberLogin;
        MobileShopSession.setPurchaseConfirmation(mActivity, rememberLogin);

        if (isPaymentInitRequired(getCartContextProvider(), mRequestBody)) {
            initPayment(getCartContextProvider(), mRequestBody);
        } else {
            // When products were removed from the buy body, no request is sent. If the cart price
            // body also lost products, an existing SummaryFragment is refreshed. A non-cancelable
            // dialog then makes the user acknowledge the removal, and dismissing it pops the back
            // stack.
            if (mRequestBody.checkAndRemoveForgottenProducts() > 0) {
                if (getCartContextProvider().getCartContext().getCartPriceRequestBody().checkAndRemoveForgottenProducts() > 0) {

                    if (getEosFragmentManager().getFragment("SummaryFragment") != null) {
                        SummaryFragment fragment = (SummaryFragment) getEosFragmentManager().getFragment("SummaryFragment");
                        fragment.refreshCart();
                    }
                }

                new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_buy_product_was_removed_title).
                        setMessage(getContext().getResources().getString(R.string.dialog_buy_product_was_removed)).setPositiveButton(R.string.dialog_set,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getEosFragmentManager().popBackStack();
                            }
                        }).setCancelable(false).show();
            } else {
                // Touches are blocked and the progress bar shown before the request; doCleanup or
                // onStartingErrorHandling undoes both.
                WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
                updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));
                fireOrRefireBuyRequest();
            }
        }
    }

    @Override
    public void onPrePurchaseRetry() {
        // Prepares a retry the same way as the first attempt before the error handler fires the
        // request again.
        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
        updateProgressBar(true, getString(R.string.dialog_progress_wait_purchase));
        onPreRequest();
    }

    @Override
    public void onPurchaseCanceled() {
        // Cancelling revokes the confirmation with false, unlike the true used after a failed
        // request, then notifies the listener, clears the global cart and leaves the purchase
        // flow.
        MobileShopSession.revokePurchaseConfirmation(getActivity(), false);
        TickeosLibraryInternal.notifyListenerPurchaseInterrupted();
        clearGlobalCartContext();
        mActivity.getEosFragmentManager().showFragmentAfterPurchase(true);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        super.onResume();
        // Starts from password and switches to biometric only when the phase is still undecided or
        // already biometric and all four checks pass: permission granted, preference enabled
        // (default true), backend feature present and a long-lasting JWT. The accessor must also
        // report isAuthenticationSuccessful. If any check fails, for example the JWT is
        // short-lived, the phase becomes PASSWORD and stays so on later resumes.
        boolean usePassword = true;
        if ((PHASE_NONE == mPhase) || (PHASE_FINGERPRINT == mPhase)) {
            //At the beginning we are in PHASE_NONE, so we are going to decide which kind of Confirmation launch.
            boolean confirmationWithBiometric = SharedPrefs.readBoolean(getContext(),
                    MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);
            if ((ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED)
                    && confirmationWithBiometric
                    && BackendManager.getActiveBackend().hasFeatureFingerprint()
                    && JWTHelper.isJWTLongLasting(getContext())) {
                mBiometricAccessor = new BiometricConfirmationAccessor(getActivity(), this);
                if (mBiometricAccessor.isAuthenticationSuccessful()) {
                    mPhase = PHASE_FINGERPRINT;
                    showBiometricPrompt();
                    usePassword = false;
                }
            }
        }
        if (usePassword) {
            mPhase = PHASE_PASSWORD;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A running request is cancelled rather than carried over, and the flag lets the recreated
        // fragment go through the login-success path again.
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_REMEMBER_LOGIN, mRememberLogin);
        outState.putInt(KEY_PHASE, mPhase);
        if (mRequestHandler != null && mRequestHandler.isRunning()) {
            mRequestHandler.cancel();
            outState.putBoolean(KEY_REQUEST_PENDING, true);
        }
    }

    @Override
    public void onStartingErrorHandling() {
        // Same cleanup as doCleanup, so the form is usable while the error handler shows its UI.
        onPostLogin();
        updateProgressBar(false, "");
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
    }

    @Override
    public void onUnhandledError(HttpResponseStatus status) {
        // Statuses the error handler does not handle itself are shown through the wrong-auth
        // dialog.
        onWrongAuth(status);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replaying onLoginSuccessfull rechecks payment initialisation and removed products before
        // any new request is fired.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_REQUEST_PENDING, false)) {
            mRememberLogin = savedInstanceState.getBoolean(KEY_REMEMBER_LOGIN);
            onLoginSuccessfull(mRememberLogin);
        }
    }

    @Override
    protected void onWrongAuth(HttpResponseStatus httpResponseStatus) {
        // The same status drives both the dialog shown and the tracked error message.
        CustomErrorDialog.build(getActivity(), httpResponseStatus).show();
        Tracking.getTracker().trackErrorEvent("global", CustomErrorDialog.getMessage(getActivity(), httpResponseStatus, null).toString());
    }

    @Override
    protected void saveCheckboxState(boolean isChecked) {
        // Checking the box turns off biometric confirmation; unchecking it leaves the biometric
        // preference unchanged.
        SharedPrefs.saveBoolean(getActivity(), MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, isChecked);

        if (isChecked) {
            //If we store the password, we cannot use Biometric Confirm
            SharedPrefs.saveBoolean(getActivity(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, Boolean.FALSE);
        }
    }

    /**
     * Lets other code set the phase directly; onResume only reconsiders biometric confirmation
     * while the phase is NONE or FINGERPRINT.
     */
    public void setPhase(int phase) {
        mPhase = phase;
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        // The headline is replaced after the base navigation setup so the confirm title is the one
        // shown.
        getNavigationController().setHeadline(mActivity.getResources().getString(R.string.headline_confirm));
    }

    @SuppressLint("MissingPermission")
    private void showBiometricPrompt() {
        mBiometricAccessor.showBiometricPrompt();
    }
}
