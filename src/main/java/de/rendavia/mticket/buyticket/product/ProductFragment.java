/*
 * Shows one configurable product, keeps its price current and drives the purchase steps that
 * follow. Field views come from LayoutBlockManager and ProductFieldHandler; each field change
 * marks the price invalid and schedules requestPrice, which copies the global cart request body,
 * adds the CartProduct built from the fields and keeps the answer in mTempCartPriceResponse.
 * Proceeding runs preValidateProduct, validateProduct and completeValidateProduct, which may
 * register a contingent, open a login or send a validation request. handleCartValidityInfo, the
 * credits check and validationOfCardComplete then choose customer data, payment list, summary or
 * quick checkout, tied together by mPriceState, mGuid and mQuickBuyType.
 */
package de.rendavia.mticket.buyticket.product;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.CustomInfoDialog;
import de.rendavia.mticket.EosFragmentManager;
import de.rendavia.mticket.FeatureChecker;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryBaseProduct;
import de.rendavia.mticket.TickeosLibraryProduct;
import de.rendavia.mticket.TickeosLibraryProductMatcher;
import de.rendavia.mticket.TickeosLibraryProductPresetMatcher;
import de.rendavia.mticket.TickeosLibraryResourceDownloadListener;
import de.rendavia.mticket.TickeosLibrarySimpleProduct;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.beacon.BeaconScanResult;
import de.rendavia.mticket.beacon.BeaconTicketInspection;
import de.rendavia.mticket.beacon.BeaconTicketInspectionListener;
import de.rendavia.mticket.buyticket.dashboard.CreditsDBTask;
import de.rendavia.mticket.buyticket.dashboard.CreditsLoadedCallback;
import de.rendavia.mticket.buyticket.dashboard.GetProductByIdentifierDbTask;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.buyticket.payment.PaymentMethodHandler;
import de.rendavia.mticket.buyticket.payment.PaymentStoringManager;
import de.rendavia.mticket.buyticket.payment.PaymentUtil;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentMethodManager;
import de.rendavia.mticket.buyticket.payment.QuickCheckoutPaymentRepository;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.fragment.context.CartContext;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.context.QuickBuyCartContext;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.login.purchase.PurchaseLoginFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListPagerFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.HapticFeedbackHandler;
import de.rendavia.mticket.helper.ProductNotFoundHelper;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.contingent.ContingentRegistrationResponse;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.customer.CustomerDataFieldsResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.PresentableProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.ticket.action.TicketActionInternal;
import de.rendavia.mticket.modelutils.CustomerConsentHelper;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.cartprice.CartPriceRequest;
import de.rendavia.mticket.request.contingent.ContingentRegistrationRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.tracking.TrackingProduct;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.rendavia.mticket.view.buttons.ProceedButton;
import de.rendavia.mticket.view.container.CustomerConsentView;
import de.rendavia.mticket.view.container.QuickCheckOutContainer;
import de.rendavia.mticket.view.dateslider.DBSemesterProvider;
import de.rendavia.mticket.view.dateslider.ValidationDateSlider;
import de.rendavia.mticket.view.viewtypes.ViewTypeCreditAmount;
import de.rendavia.mticket.view.viewtypes.ViewTypeTicketUser;
import de.rendavia.ticketkauf.service.RequestResult;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ProductFragment extends BaseCartFragment implements LayoutFieldView.OnFieldValueChangedListener, BeaconTicketInspectionListener, View.OnClickListener, TickeosLibraryResourceDownloadListener, QuickCheckOutContainer.ActionCallback, FavoriteSavedCallback, CreditsLoadedCallback, FavoriteByIdDbTask.Callback, PersonalTopSellerByIdDbTask.Callback, GetProductByIdentifierDbTask.GetPoductByIdentifierCallback {
    /**
     * Argument key whose value is a ProductIdentifier serialized as JSON. The two-argument
     * constructor writes it, and setProductByProductIdentifier parses it back with Gson before
     * loading the product from the database.
     */
    public static final String ARG_PRODUCT_IDENTIFIER = "product_identifier";
    static final int PRODUCT_CACHE_TIME = 600000;
    /**
     * Request codes passed to setTargetFragment for the customer-data and login fragments;
     * onActivityResult dispatches on them to requestCodeCartCustomerDataMissing and
     * requestCodeLogin.
     */
    static final int REQUEST_CART_CUSTOMER_DATA_MISSING = 30;
    static final int REQUEST_LOGIN = 31;
    /**
     * Delay used by repostRefreshRunnable. Each field change removes the pending runnable and
     * posts it again, so several changes within this window lead to a single price request.
     */
    private static final int REFRESH_DELAY_MS = 100;
    private static final String ARG_FAVOURITE = ProductFragment.class.getName() + ".FAVOURITE";
    public static final String ARG_FAVOURITE_ID = ProductFragment.class.getName() + ".FAVOURITE_ID";
    public static final String ARG_PERSONAL_TOPSELLER_ID = ProductFragment.class.getName() + ".PERSONAL_TOPSELLER_ID";
    public static final String ARG_CART_PRODUCT_GUID = ProductFragment.class.getName() + ".GUID";
    /**
     * ARG_CART_PRODUCT and KEY_CART_PRODUCT resolve to the same string but live in different
     * bundles: arguments versus saved instance state. In the arguments this key holds a JSON
     * string on the product-identifier path and a Parcelable on the rebuy path.
     */
    public static final String ARG_CART_PRODUCT = ProductFragment.class.getName() + ".CART_PRODUCT";
    public static final String ARG_TICKET_ACTION = ProductFragment.class.getName() + ".TICKET_ACTION";
    static final String KEY_CART_PRODUCT = ProductFragment.class.getName() + ".CART_PRODUCT";
    private static final String KEY_QUICKBUY_TYPE = ProductFragment.class.getName() + ".QUICKBUY_TYPE";
    private static final String KEY_QUICKBUY_CONTEXT = ProductFragment.class.getName() + ".QUICKBUY_CONTEXT";
    static final String KEY_LOCAL_CHANGES = ProductFragment.class.getName() + ".LOCAL_CHANGES";
    public static final String TAG = "ProductFragment";
    /**
     * Price state. PS_OK means the last request, or the one in flight, matches the current fields,
     * so requestPrice returns early. PS_INVALIDATED follows a field, auth or transaction-key
     * change. PS_FAILED follows a failed request. completeValidateProduct sends a fresh validation
     * request whenever the state is not PS_OK.
     */
    private static final int PS_OK = 0;
    private static final int PS_INVALIDATED = 1;
    private static final int PS_FAILED = 2;
    /**
     * Purchase modes. QUICKBUY_NONE is the normal proceed button. REGISTERED and ANON are the
     * quick-checkout variants that work on a copied cart context. TEMP_NOT_NONE comes from the
     * buy-unregistered button and switches the session to anonymous in getCartPriceAuthType.
     */
    private static final int QUICKBUY_NONE = 0;
    private static final int QUICKBUY_REGISTERED = 1;
    private static final int QUICKBUY_ANON = 2;
    private static final int QUICKBUY_TEMP_NOT_NONE = 3;

    /**
     * Errors last passed to setErrors. They are kept so updateErrors can apply them again after
     * the field views are rebuilt, and onDestroyView clears them.
     */
    private List<ValidationError> mErrors;
    private BaseProduct mProduct;
    private ScrollView mScrollView;
    private ViewGroup mBlockContainer;
    private LayoutBlockManager mLayoutBlockManager;
    private ProceedButton mBtnProceed;
    private Button mBtnUnregistered;
    private QuickCheckOutContainer mQuickCheckoutContainer;
    private TextView mTvPrice;
    private ProgressBar mProgressbar;
    private View mEmptyView;
    private ViewGroup mGrpButtons;
    private boolean mViewCreated = false;
    private boolean mShowValidityHint = true;
    private boolean mIsFirstPriceResponse = true;
    private FeatureChecker mFeatureChecker;
    private BeaconTicketInspection mBeaconTicketInspection;

    /**
     * Stays null until inflateLayoutBlocks runs, so many methods check it before reading or
     * filling field values.
     */
    private ProductFieldHandler mFieldHandler;
    /**
     * Set only when the fragment was opened with a library product or simple product.
     * showLowerPriceWarningDialogIfNecessary compares its price and currency with the first price
     * response.
     */
    private TickeosLibraryBaseProduct mLibraryProduct;
    /**
     * The price or validation request in flight. Its cleanup clears this field only when the field
     * still points to that same handler, so a cancelled older request cannot reset the state of a
     * newer one.
     */
    private RequestHandler<CartPriceResponse> mPriceRequest;

    /**
     * mTempCartRequestBody is a parcel copy of the global cart request body with this product
     * added. mTempCartPriceResponse is the latest response for it, or the global response adopted
     * in onCreateView when the product already sits in the cart.
     */
    private CartPriceRequestBody mTempCartRequestBody;
    private CartPriceResponse mTempCartPriceResponse;
    /**
     * Set to true after a contingent registration succeeds and reset on every price response, so
     * each new response goes through a fresh registration in completeValidateProduct.
     */
    private boolean mContingentRegistrationFinished = false;
    /**
     * True when the global cart request body already holds a product with mGuid; onCreateView
     * computes it. It chooses the edit-mode proceed button and keeps that button enabled from the
     * start.
     */
    private boolean mIsChangeOnExistingProduct = false;
    private boolean mLocalChanges = false; // visible product fields were changed by the user manually
    private BaseFavorite mFavorite;
    private String mOrigin;
    private String mGuid;
    private MobileShopAuthType mLastAuthType;
    /**
     * Reset in onCreateView and set by inflateLayoutBlocks, so showProduct inflates the blocks
     * once for each view hierarchy. onFieldValueChanged counts a change as a local change only
     * after the views exist.
     */
    private boolean mFieldViewsCreated = false;

    private int mPriceState = PS_OK;
    private Handler mHandler = new Handler();
    /**
     * Runs the debounced price refresh. requestPrice itself decides whether a request is actually
     * needed.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            requestPrice();
        }
    };
    private TextView mQuickbuyFeeText;
    private ProductNotFoundHelper mProductNotFoundHelper;
    /**
     * Set and cleared by the beacon ticket inspection callbacks; while set, preValidateProduct
     * shows an info dialog instead of starting a purchase.
     */
    private boolean mTicketInspectionInProgress = false;
    /**
     * Payment picked for quick checkout by updateQuickBuyButton from the valid payments and the
     * last used payment id. onCreateView clears it so every new view picks it again after the next
     * price response.
     */
    private Payment mQuickbuyPayment;
    /**
     * Created lazily by getCartContextProvider and saved in the instance state.
     * handleCartValidityInfo stores a copy of the global cart context here for quick checkout, so
     * the global context changes only when showSummaryFragment copies the data back.
     */
    private QuickBuyCartContext mQuickbuyCartContext;
    private int mQuickBuyType;
    /**
     * While true, onFieldValueChanged ignores changes, so filling fields from saved or preset
     * values neither marks local changes nor triggers a price request.
     */
    private boolean mRestoringSavedValues = false;
    /**
     * Background database tasks. Each is cancelled before it is replaced and again in onStop, so a
     * late result from an older task does not call back.
     */
    private AsyncTask<?, ?, ?> mCreditsDbTask;
    private CartProduct mCartProduct;
    /**
     * Becomes false when any response reports account errors. While false, validateProduct does
     * not add the product to the temporary request body. It returns to true after customer data
     * was completed and after a normal validation succeeds.
     */
    private boolean mProductHasNoAccountErrors = true;
    private CustomerConsentView mCustomerConsentView;
    private AsyncTask<?, ?, ?> mFavoriteByIdDbTask;
    /**
     * Set by addToFavoriteAndClose. The view is then created invisible, updateView opens the
     * add-favorite dialog, and the fragment pops itself once the favorite is saved.
     */
    private boolean addToFavoriteAndClose;
    private AsyncTask<?, ?, ?> mGetPoductByIdentifierDbTask;
    private AsyncTask<?, ?, ?> mPersonalTopSellerByIdDbTask;
    /**
     * Set through setTicketAction. When set, onCreate skips argument parsing, onViewCreated loads
     * the product by mProductIdentifer, and requestPrice skips its early-return checks.
     */
    private TicketActionInternal mTicketAction = null;
    private ProductIdentifier mProductIdentifer = null;
    /**
     * Set by onActivityResult so that an onViewCreated following a result calls updateView instead
     * of reloading the ticket-action product; onViewCreated resets it.
     */
    private boolean reCreateOnActivityResult = false;
    public ProductFragment() {
        // Required empty public constructor
    }

    /**
     * Random UUID string that identifies this product inside the cart; price responses, errors and
     * quick checkout look up the product with getProduct(mGuid).
     */
    private static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Change the state of the purchase button with anonymous purchase if needed and indication,
     * that all account fields are complete.
     * @param allAccountFieldsComplete indication, that all account fields are complete
     * @param anonymousHasWarning whether the product can be bought anonymously
     */
    private void changeButtonBuyUnregisteredVisibility(boolean allAccountFieldsComplete, boolean anonymousHasWarning) {
        int visibility;
        // The unregistered-purchase button is shown only when all five conditions hold; any
        // failing condition hides it.
        if (BackendManager.getActiveBackend().hasFeatureAnonymousPurchase() // needs the right backend
                && anonymousHasWarning // product can be bought anonymously
                && !getGlobalCartContext().isLoginAccepted() // login not yet accepted
                && !MobileShopSession.isRegisteredAndAuthenticated(getContext()) // not registered and not logged in
                && allAccountFieldsComplete) // all account fields are filled
        {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        // The button only exists after onCreateView, so calls made before that change nothing.
        if (mBtnUnregistered != null) {
            mBtnUnregistered.setVisibility(visibility);
        }
    }

    /**
     * Replaces any running credits task with one whose callback marks the global cart as
     * credits-only when the loaded credits cover the cart products, and then always continues the
     * flow in validationOfCardComplete. Without a context nothing runs and the purchase flow stops
     * here.
     */
    private void checkCredits(final int quickBuyType, final CartPriceResponse response, final CartContextProvider contextProvider, final CartContext cartContext) {
        if (mCreditsDbTask != null) {
            mCreditsDbTask.cancel(true);
        }
        if (getContext() != null) {
            mCreditsDbTask = new CreditsDBTask(creditInfos -> {
                // An empty credit list leaves the earlier credits-only flag of the global cart
                // unchanged.
                if (!creditInfos.isEmpty()) {
                    boolean hasOnlyCredits = isCreditSizeEqualsProductsSize(creditInfos);
                    getGlobalCartContext().setHasOnlyCredits(hasOnlyCredits);
                }
                validationOfCardComplete(quickBuyType, response, contextProvider, cartContext);
            }, getContext().getApplicationContext()).execute();
        }
    }

    /**
     * The contingent registration comes first; requestContingent calls validateProduct again once
     * it succeeds, which lands back here with the flag set.
     */
    private void completeValidateProduct(int quickBuyType) {
        if (mProduct.isContingentRequestRequired() && !mContingentRegistrationFinished) {
            requestContingent(quickBuyType);
        } else {
            mQuickBuyType = quickBuyType;
            // Has a side effect: for TEMP_NOT_NONE it switches the session to anonymous and resets
            // mQuickBuyType to QUICKBUY_NONE right after it was set above, so later result
            // handling uses the normal flow.
            int authType = getCartPriceAuthType(quickBuyType);

            // Without native login but with TConnect, the login goes through
            // loadTConnectServerFromDB; otherwise PurchaseLoginFragment receives the request body
            // and reports back via REQUEST_LOGIN.
            if (isLoginStepNeeded(quickBuyType)) {
                Backend backend = BackendManager.getActiveBackend();
                if (!backend.hasFeatureNativeLogin() && backend.hasFeatureTickeosConnect()) {
                    loadTConnectServerFromDB();
                } else {
                    Fragment fragment = new PurchaseLoginFragment(mTempCartRequestBody);
                    fragment.setTargetFragment(this, REQUEST_LOGIN);
                    getEosFragmentManager().performFragmentTransaction(fragment, "BaseLoginFragment");
                }
            } else if (mTempCartPriceResponse == null || mPriceRequest != null || mPriceState != PS_OK) {
                doProductValidationRequest(quickBuyType, mTempCartRequestBody, authType);
            } else {
                handleCartValidityInfo(quickBuyType, mTempCartRequestBody, mTempCartPriceResponse);
            }
        }
    }

    /**
     * AUTH_ANON for the unregistered-purchase path and AUTH_REQUIRED for all others.
     */
    private int getCartPriceAuthType(int quickBuyType) {
        int authType;
        if (quickBuyType == QUICKBUY_TEMP_NOT_NONE) {
            authType = CartPriceRequest.AUTH_ANON;
            doAnonymousPurchase();
        } else {
            authType = CartPriceRequest.AUTH_REQUIRED;
        }
        return authType;
    }

    /**
     * Relies on validateProduct having created mTempCartRequestBody just before. Setting
     * PS_INVALIDATED makes completeValidateProduct send a new validation request instead of
     * reusing a response obtained without anonymous confirmation.
     */
    private void doAnonymousPurchase(){
        mQuickBuyType = QUICKBUY_NONE;
        MobileShopSession.setAnonymous(getActivity(), true);
        mTempCartRequestBody.getCart().setAnonymousConfirmed(true);
        getGlobalCartContext().setLoginAccepted(true);
        mPriceState = PS_INVALIDATED;
    }

    /**
     * Sends the validation request and, on success, updates the price display and continues to
     * handleCartValidityInfo. A previous request is cancelled first so only one response can drive
     * the flow.
     */
    private void doProductValidationRequest(final int quickbuyType, final CartPriceRequestBody requestBody, int authType) {
        if (mPriceRequest != null) {
            mPriceRequest.cancel();
        }
        // PS_OK here means the request in flight matches the current fields; a failure sets
        // PS_FAILED so the next proceed retries.
        mPriceState = PS_OK;
        updateProgressBar(true, null);
        setPriceVisibility(false);
        // Views stay disabled until doCleanup, which re-enables them only if this handler is still
        // the current one.
        setViewsDisabledTemporary(true);
        CartPriceRequest request = CartPriceRequest.getInstance(getActivity(), requestBody, authType);
        mPriceRequest = new RequestHandler<CartPriceResponse>(this) {
            @Override
            protected void doCleanup() {
                if (mPriceRequest == this) {
                    mPriceRequest = null;
                    setViewsDisabledTemporary(false);
                    updateProgressBar(false, null);
                    setPriceVisibility(true);
                }
                super.doCleanup();
            }

            @Override
            protected void onRequestFailed(RequestResult<CartPriceResponse> result) {
                mPriceState = PS_FAILED;
                super.onRequestFailed(result);
            }

            @Override
            protected void handleResponse(CartPriceResponse response) {
                handleCartPriceResponse(response);
                handleCartValidityInfo(quickbuyType, requestBody, response);
            }
        }.execute(request);
    }

    /**
     * If customer consent is required and the backend does not show it inline, the summary screen
     * is opened so the user can give it there; otherwise the buy request is sent right away with
     * the consent fields accepted.
     */
    private void doQuickbuyRequest(CartContextProvider contextProvider, int quickBuyType) {
        CartContext cartContext = contextProvider.getCartContext();
        if (CustomerConsentHelper.isCustomerConsentRequired(cartContext.getCartPriceResponse().getCart().getSummary().getLayoutBlocks(), true)
                && !BackendManager.getActiveBackend().hasFeatureShowCustomerConsentInline()) {
            MobileShopAuthType authType;
            // The summary needs an auth type: the session's own type for registered quick
            // checkout, ANONYMOUS for anonymous quick checkout, NONE otherwise.
            if (quickBuyType == QUICKBUY_REGISTERED) {
                authType = MobileShopSession.getAuthType(getContext());
            } else if (quickBuyType == QUICKBUY_ANON) {
                authType = MobileShopAuthType.ANONYMOUS;
            } else {
                authType = MobileShopAuthType.NONE;
            }
            showSummaryFragment(authType, cartContext);
        } else {
            executeBuyRequest(contextProvider, getQuickbuyRequestBody(cartContext, true));
        }
    }

    /**
     * Writes the same credit amount string into every credit-amount field of the form.
     */
    private void fillCredits(String creditAmount, List<ViewTypeCreditAmount> viewTypeCreditAmountList) {
        for (ViewTypeCreditAmount creditAmount1 : viewTypeCreditAmountList) {
            creditAmount1.setValue(creditAmount);
        }
    }

    /**
     * Fill the ProductForm with the values from the current CartProduct
     */
    private void fillFields() {
        // Creates an empty CartProduct when none was preset, so a fresh form is filled from
        // defaults and mCartProduct is never null after this call.
        if (mCartProduct == null) {
            mCartProduct = new CartProduct();
        }

        // let's override a possible origin from the cart!
        if (mOrigin != null) {
            mCartProduct.setOrigin(mOrigin);
        }

        // Without a field handler only mCartProduct is prepared; the fields get filled on a later
        // call once the blocks are inflated.
        if (mFieldHandler == null) {
            return;
        }

        // Both fill passes run under the restoring flag, so they trigger no price request and set
        // no local-change mark.
        mRestoringSavedValues = true;
        JsonObject cartProdJson = (JsonObject) GsonUtils.getGson().toJsonTree(mCartProduct);
        mFieldHandler.fillFields(cartProdJson);

        // The ticket action's cart product is applied second, so its values override those of
        // mCartProduct for any field both contain.
        if (mTicketAction != null) {
            JsonObject cartProductJson = (JsonObject) GsonUtils.getGson().toJsonTree(mTicketAction.getCartProduct());
            mFieldHandler.fillFields(cartProductJson);
        }

        mRestoringSavedValues = false;

        // Field view type errors are caught and only logged so a mismatched personalization field
        // cannot break filling the form.
        if (BackendManager.getActiveBackend().hasFeatureTicketUser()) {
            LayoutFieldView viewField = mFieldHandler.getFixedFields().get("personalization_switch");
            if (viewField != null) {
                try {
                    final ViewTypeTicketUser ticketUser = (ViewTypeTicketUser) viewField.getViewType();
                    ticketUser.checkUnknownValueSet();
                } catch (Exception e) {
                    LogCat.e(TAG, "fillFields: " + e.toString());
                }
            }
        }
    }

    /**
     * AUTH_ANON is used only for an error-free product that needs an anonymous price request.
     * AUTH_NONE is used for a product with local errors that does not need authentication.
     * Every other case gets AUTH_OPTIONAL.
     */
    private int getAuthtype(boolean productHasErrors) {
        int authType;
        if (!productHasErrors && isAnonPriceRequestNeeded()) {
            authType = CartPriceRequest.AUTH_ANON;
        } else {
            if (!mProduct.needsAuthentication() && productHasErrors) {
                authType = CartPriceRequest.AUTH_NONE;
            } else {
                authType = CartPriceRequest.AUTH_OPTIONAL;
            }
        }
        return authType;
    }

    /**
     * Get a CartProduct according to the current field values.
     * @param doValidation Should values be validated or not.
     * @param includeHiddenFieldsWithDefaultValue Force add of the hidden fields with default values.
     * @return The CartProduct according to the current field values.
     */
    private CartProduct getCartProduct(boolean doValidation, boolean includeHiddenFieldsWithDefaultValue) {
        // gather all current field values
        if (mFieldHandler != null) {
            // Collects the current field values into JSON and turns them into a new CartProduct,
            // replacing mCartProduct as a side effect. With no field handler, mCartProduct becomes
            // null and null is returned.
            JsonObject cartProdJson = new JsonObject();
            mFieldHandler.putFieldValues(cartProdJson, doValidation, includeHiddenFieldsWithDefaultValue);
            mCartProduct = GsonUtils.getGson().fromJson(cartProdJson, CartProduct.class);
            // The guid, anonymous flag and origin are not part of the form fields, so they are set
            // on the result afterwards.
            mCartProduct.setGuid(mGuid);
            mCartProduct.setPurchaseableAnonymous(this.mProduct.isAnonymous());
            if (mOrigin != null) {
                mCartProduct.setOrigin(mOrigin);
            }
        } else
            mCartProduct = null;
        return mCartProduct;
    }

    /**
     * Returns the response-level errors followed by the errors of the product with the given guid.
     * A null response or a guid not in the cart adds nothing, giving an empty list.
     */
    private List<ValidationError> getErrorList(CartPriceResponse cartPriceResponse, String guid) {
        // concat errors from price response and CartProduct
        List<ValidationError> errorsFromResponse = new ArrayList<>();
        if (cartPriceResponse != null) {
            if (cartPriceResponse.hasErrors()) {
                errorsFromResponse.addAll(cartPriceResponse.getErrors());
            }
            CartProduct cartProd = cartPriceResponse.getCart().getProduct(guid);
            if (cartProd != null) {
                if (cartProd.hasErrors()) {
                    errorsFromResponse.addAll(cartProd.getErrors());
                }
            }
        }
        return errorsFromResponse;
    }

    /**
     * The favorite's cart product includes hidden fields with their default values and is not
     * validated, so incomplete forms can still be stored.
     */
    private TicketActionInternal getFavoriteTicketAction() {
        TicketActionInternal action = new TicketActionInternal();
        action.setAction("PRODUCT_TICKEOS_CREATE_FAVORITE");
        action.setCartProduct(getCartProduct(false, true));
        return action;
    }

    /**
     * Returns "name (hint)" when the payment has a hint text, otherwise an empty string.
     */
    private String getPaymentHintText(Payment pm) {
        String paymentHintText = "";
        if (pm.hasHintText()) {
            paymentHintText = pm.getName() + " (" + pm.getHintText() + ")";
        }
        return paymentHintText;
    }

    /**
     * Builds the buy request from a quick-checkout context: cart, transaction key, total price,
     * payment id and the payment's hidden fields. With fillDefaultHiddenFields set, customer
     * consent is marked as accepted in the body.
     */
    private BuyRequestBody getQuickbuyRequestBody(CartContext cartContext, boolean fillDefaultHiddenFields) {
        final BuyRequestBody body = new BuyRequestBody();
        body.fillWithCart(cartContext.getCartPriceRequestBody().getCart());
        body.setTransactionKey(cartContext.getCartPriceResponse().getTransactionKey());
        body.setTotalPrice(cartContext.getCartPriceResponse().getCart().getTotalPrice());
        body.setPaymentStringValue("id", cartContext.getPayment().getId());
        HashMap<String, String> paymentFields = new HashMap<>(2);
        PaymentUtil.fillHiddenFields(mActivity, cartContext.getPayment(), paymentFields);
        body.setPaymentFields(paymentFields);
        if (fillDefaultHiddenFields) {
            CustomerConsentHelper.acceptCustomerConsent(body, cartContext.getCartPriceResponse().getCart().getSummary().getLayoutBlocks(), true);
        }
        return body;
    }

    /**
     * Applies a price response: re-enables the buttons, stores the transaction key and the
     * response, shows the price, applies server corrections to the fields, updates the
     * quick-checkout controls and reloads credits.
     */
    private void handleCartPriceResponse(CartPriceResponse cartPriceResponse) {
        setBtnProceedEnabled(true);
        setQuickCheckoutContainerEnabled(true);

        // A new response needs a new contingent registration before the next purchase.
        mContingentRegistrationFinished = false;

        saveTransactionKey(cartPriceResponse);

        mTempCartPriceResponse = cartPriceResponse;

        // Only switches the flag off here; resetting it is left to the customer-data and normal
        // validation paths.
        if (mTempCartPriceResponse.hasAccountErrors()) {
            mProductHasNoAccountErrors = false;
        }

        // A response that does not contain this guid only logs a warning and leaves the price
        // display unchanged.
        CartProduct cartProd = mTempCartPriceResponse.getCart().getProduct(mGuid);
        if (cartProd != null) {
            updatePrice(cartProd.getPrice(), cartProd.getCurrency());
            // Only shown for the first response of this fragment, since mIsFirstPriceResponse is
            // cleared at the end of this method.
            showLowerPriceWarningDialogIfNecessary(cartProd);

            if (mFieldHandler != null && cartProd.hasCorrections()) {
                mFieldHandler.handleCorrections(cartProd.getCorrections());
            }

            if (mProduct != null) {
                updateQuickBuyButton(mTempCartPriceResponse, mProduct.isAnonymous());
            }

            // The loaded credits reach onCreditsLoaded, which updates the proceed button with the
            // price.
            loadCreditsFromDB();
        } else {
            LogCat.w(TAG, "onCartPriceAvailable: cartProd is null for guid:" + mGuid);
        }

        mIsFirstPriceResponse = false;
    }

    /**
     * Continues the purchase with a validated response. Quick checkout works on a copy of the
     * global cart context kept in mQuickbuyCartContext, with the quick-buy payment set on it; the
     * normal path uses the base provider and the global context directly.
     */
    private void handleCartValidityInfo(final int quickBuyType, final CartPriceRequestBody requestBody, final CartPriceResponse newCartPriceResponse) {
        CartContextProvider contextProvider;
        final CartContext cartContext;

        if (quickBuyType == QUICKBUY_REGISTERED || quickBuyType == QUICKBUY_ANON) {
            contextProvider = getCartContextProvider();
            cartContext = getGlobalCartContext().copy();
            mQuickbuyCartContext.setCartContext(cartContext);

            if (quickBuyType == QUICKBUY_ANON) {
                MobileShopSession.setAnonymous(mActivity, true);
            }

            cartContext.setPayment(mQuickbuyPayment);
        } else {
            // super is used on purpose: this class overrides getCartContextProvider to return the
            // quick-buy context.
            contextProvider = super.getCartContextProvider();
            cartContext = getGlobalCartContext();
        }

        // Any error stops the flow and is shown on the fields; nothing is reset in that case.
        List<ValidationError> errors = getErrorList(newCartPriceResponse, mGuid);
        if (!errors.isEmpty()) {
            setErrors(errors);
            return;
        }

        // After a successful normal validation the temporary body, response and auth type are
        // dropped, so the next visit starts from the global cart.
        if (quickBuyType == QUICKBUY_NONE) {
            // we reset the local changes
            mLocalChanges = false;

            mTempCartPriceResponse = null;
            mProductHasNoAccountErrors = true;
            mTempCartRequestBody = null;
            mLastAuthType = null;
        }

        cartContext.setCartPriceResponse(newCartPriceResponse, getContext());
        cartContext.setCartPriceRequestBody(requestBody);

        // The cart context records the auth type as it is at this moment, which is after any
        // anonymous switch done earlier in the flow.
        cartContext.setAuthType(MobileShopSession.getAuthType(getContext()));

        checkCredits(quickBuyType, newCartPriceResponse, contextProvider, cartContext);
    }

    /**
     * Tracks the click and starts validation only if a cart product exists.
     */
    private void handleOnClickContinue() {
        Tracking.getTracker().trackButtonEvent(mBtnProceed.getTrackProceedButtonIdentifier());
        if (mCartProduct != null) {
            preValidateProduct(QUICKBUY_NONE);
        }
    }

    /**
     * Uses the type set by updateQuickBuyType after the last price response, so quick checkout
     * follows the registered or anonymous variant chosen then.
     */
    private void handleOnClickQuickBuy() {
        Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_product_button_quick_checkout));
        preValidateProduct(mQuickBuyType);
    }

    /**
     * Marks the existing temporary body as anonymous-confirmed, when one exists, and starts
     * validation in TEMP_NOT_NONE mode.
     */
    private void handleOnClickUnregistered() {
        Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_product_button_unregistered));
        updateProgressBar(true, null);
        if (mTempCartRequestBody != null) {
            mTempCartRequestBody.getCart().setAnonymousConfirmed(true);
        }
        preValidateProduct(QUICKBUY_TEMP_NOT_NONE);
    }

    /**
     * Inflate all Layout Blocks containing fields.
     */
    private void inflateLayoutBlocks(PresentableProduct presentableProduct) {
        // Rebuilds the form: clears the container, creates the block manager and a new field
        // handler, then looks up the price text and progress bar inside the inflated blocks.
        // Calling it again replaces the old field handler.
        if (mBlockContainer != null) {
            mBlockContainer.removeAllViews();
        }
        mLayoutBlockManager = new LayoutBlockManager(this, mBlockContainer, false);
        mLayoutBlockManager.addBlocks(presentableProduct.getLayoutBlocks());
        mFieldHandler = new ProductFieldHandler(getActivity(), mLayoutBlockManager.getBlocks(), presentableProduct, this);
        if (mBlockContainer != null) {
            mTvPrice = (TextView) mBlockContainer.findViewById(R.id.tickeos_navigation_price);
            mProgressbar = (ProgressBar) mBlockContainer.findViewById(R.id.progress_bar);
        }

        mFieldViewsCreated = true;
    }
    
    /**
     * Shows the price from the global cart response when one exists. Otherwise the temporary
     * response is used only if there is no global request body or both transaction keys match;
     * example: global key K1 and temporary key K2 shows no price.
     */
    private void initPrice() {
        LogCat.v(TAG, "initPrice");
        CartPriceResponse dataContextPriceResponse = getGlobalCartContext().getCartPriceResponse();
        CartPriceResponse stateResponse = null;
        if (dataContextPriceResponse != null) {
            stateResponse = getGlobalCartContext().getCartPriceResponse();
        } else if (mTempCartPriceResponse != null) {
            if (getGlobalCartContext().getCartPriceRequestBody() == null || mTempCartPriceResponse.getTransactionKey().equals(getGlobalCartContext().getCartPriceRequestBody().getTransactionKey())) {
                stateResponse = mTempCartPriceResponse;
            }
        }
        BigDecimal price = null;
        String currency = "";
        if (stateResponse != null) {
            CartProduct cartProd = stateResponse.getCart().getProduct(mGuid);
            if (cartProd != null) {
                price = cartProd.getPrice();
                currency = cartProd.getCurrency();
            }
        }
        // A null price shows an empty price text and a plain continue description.
        updatePrice(price, currency);
    }

    @Override
    public CartContextProvider getCartContextProvider() {
        // Overrides the base provider to return the quick-buy context. The normal flow reaches the
        // base provider through super.getCartContextProvider.
        if (mQuickbuyCartContext == null) {
            mQuickbuyCartContext = new QuickBuyCartContext();
        }

        return mQuickbuyCartContext;
    }

    /**
     * Before the view exists only the state is set; onResume later sees the non-OK state and posts
     * the refresh.
     */
    private void invalidatePrice() {
        mPriceState = PS_INVALIDATED;
        if (mViewCreated) {
            repostRefreshRunnable();
        }
    }

    /**
     * An anonymous price request is needed only when the backend allows anonymous purchase, the
     * product is anonymous, the anonymous type is not "none" and the session is either not logged
     * in or already anonymous.
     */
    private boolean isAnonPriceRequestNeeded() {
        if (!BackendManager.getActiveBackend().hasFeatureAnonymousPurchase()) {
            return false;
        }

        if (!mProduct.isAnonymous()) {
            return false;
        }

        if ("none".equals(ServiceUtils.getAnonymousType(getActivity()))) {
            return false;
        }

        MobileShopAuthType authType = MobileShopSession.getAuthType(getActivity());
        if (authType != MobileShopAuthType.NONE && authType != MobileShopAuthType.ANONYMOUS) {
            return false;
        }

        return true;
    }

    /**
     * Adds one entry for each credit and cart product pair with equal product identifiers and
     * compares that count with the number of cart products. Example: products A and B with credits
     * for A and B give 2 == 2, true; a credit only for A gives 1 against 2, false.
     */
    private boolean isCreditSizeEqualsProductsSize(List<CreditInfo> creditInfos) {
        List<CartProduct> filteredCartProducts = new ArrayList<>();
        List<CartProduct> products = getCartPriceRequestBody().getCart().getProducts();
        for (CreditInfo creditInfo : creditInfos) {
            for (CartProduct cartProduct : products) {
                if (cartProduct.getProductIdentifier().equals(creditInfo.getProductIdentifier())) {
                    filteredCartProducts.add(cartProduct);
                }
            }
        }

        return filteredCartProducts.size() == products.size();
    }

    /**
     * Anonymous quick checkout never needs a login and a session of type NONE always does. For an
     * anonymous session the && terms bind first: a login is needed if the temporary cart is not
     * purchasable anonymously, or if login was not accepted and the anonymous type is not
     * "active_remember". Every other session needs none.
     */
    private boolean isLoginStepNeeded(int quickBuyType) {
        boolean loginRequired;
        if (quickBuyType == QUICKBUY_ANON) {
            loginRequired = false;
        } else {
            MobileShopAuthType authType = MobileShopSession.getAuthType(getActivity());
            if (authType == MobileShopAuthType.NONE) {
                loginRequired = true;
            } else if (authType == MobileShopAuthType.ANONYMOUS) {
                loginRequired = mTempCartRequestBody != null && !mTempCartRequestBody.getCart().isAnonPurchaseable()
                    || !getGlobalCartContext().isLoginAccepted() && !"active_remember".equals(ServiceUtils.getAnonymousType(getActivity()));
            } else {
                loginRequired = false;
            }
        }
        return loginRequired;
    }

    /**
     * Filters the response's payment methods down to those usable for quick checkout with the
     * current session; expects mCartProduct to be set, since its guid and anonymous flag are read.
     */
    private List<Payment> getValidQuickBuyPayments(CartPriceResponse cartPriceResponse) {
        QuickCheckoutPaymentMethodManager quickCheckoutPaymentMethodManager = new QuickCheckoutPaymentMethodManager();
        return quickCheckoutPaymentMethodManager.getValidQuickCheckoutPayments(cartPriceResponse.getPaymentMethods(), cartPriceResponse, MobileShopSession.getAuthType(getActivity()), mCartProduct.getGuid(), mProduct.isAnonymous() && mCartProduct.isAnonPurchaseable(), mFeatureChecker, ServiceUtils.getAnonymousType(getContext()));
    }

    /**
     * Let's look if it has to be a ticket for me or not
     * @return true if there is no field "personalization_switch" or its value is unset, true or "-1"
     */
    private boolean isTicketForMe() {
        // Example: a switch value of "false" or "0" gives false; null, "true" and "-1" give true.
        boolean isForMe = true;

        FieldIdentifier identifier = new FieldIdentifier(mProduct.getProductIdentifier(), "fields", "personalization_switch");
        LayoutFieldView viewField = mFieldHandler.findField(identifier);
        if (viewField != null) {
            isForMe = viewField.getViewType().getValue() == null ||
                    Boolean.valueOf(viewField.getViewType().getValue()) ||
                    viewField.getViewType().getValue().equals("-1");
        }

        return isForMe;
    }

    /**
     * Runs with this fragment as callback, so the result arrives in onCreditsLoaded, unlike
     * checkCredits, which continues the purchase flow.
     */
    private void loadCreditsFromDB() {
        if (mCreditsDbTask != null) {
            mCreditsDbTask.cancel(true);
        }
        if (getContext() != null) {
            mCreditsDbTask = new CreditsDBTask(this, getContext().getApplicationContext()).execute();
        }
    }

    /**
     * The loaded favorite arrives in onFavoriteLoaded.
     */
    private void loadFavorite(long favoriteId) {
        if (mFavoriteByIdDbTask != null) {
            mFavoriteByIdDbTask.cancel(true);
        }
        if (getContext() != null) {
            mFavoriteByIdDbTask = new FavoriteByIdDbTask(this, getContext().getApplicationContext(), favoriteId).execute();
        }
    }

    /**
     * The loaded top seller arrives in onPersonalTopSellerLoaded.
     */
    private void loadPersonalTopSeller(long personalTopSellerId) {
        if (mPersonalTopSellerByIdDbTask != null) {
            mPersonalTopSellerByIdDbTask.cancel(true);
        }
        if (getContext() != null) {
            mPersonalTopSellerByIdDbTask = new PersonalTopSellerByIdDbTask(this, getContext().getApplicationContext(), personalTopSellerId).execute();
        }
    }

    /**
     * External product identifiers are skipped entirely; otherwise the loaded product arrives in
     * onProductLoaded.
     */
    private void loadProductFromDatabase(ProductIdentifier productIdentifier) {
        if (!productIdentifier.isExternalProduct()) {
            if (mGetPoductByIdentifierDbTask != null) {
                mGetPoductByIdentifierDbTask.cancel(true);
            }
            if (getContext() != null) {
                mGetPoductByIdentifierDbTask = new GetProductByIdentifierDbTask(this, getContext().getApplicationContext(), productIdentifier).execute();
            }
        }
    }

    /**
     * Entry point for every purchase button. Invalid states return early and reset the swipe
     * control so it can be used again.
     */
    private void preValidateProduct(final int quickBuyType) {
        if (mFieldHandler == null || mProduct == null || mProduct.isUnsaleable()) {
            if (mQuickCheckoutContainer != null) {
                mQuickCheckoutContainer.resetSwipeButton();
            }
            return;
        }

        if (mTicketInspectionInProgress) {
            CustomInfoDialog.build(mActivity)
                    .setMessage(R.string.dialog_ticket_inspection_in_progress_buy)
                    .setTitle(R.string.dialog_ticket_inspection_in_progress_title)
                    .create()
                    .show();

            if (mQuickCheckoutContainer != null) {
                mQuickCheckoutContainer.resetSwipeButton();
            }
            return;
        }

        // Local field errors are checked with validation enabled; on error the phone vibrates, the
        // view scrolls to the field and the progress bar stops.
        if (mFieldHandler.hasLocalErrors(true)) {
            HapticFeedbackHandler.performErrorFeedback(getView());
            EosViewUtils.scrollToErrorField(mFieldHandler, mScrollView);
            updateProgressBar(false, null);
        } else if (mPriceState == PS_OK && !getErrorList(mTempCartPriceResponse, mGuid).isEmpty()) {
            HapticFeedbackHandler.performErrorFeedback(getView());
            setErrors(getErrorList(mTempCartPriceResponse, mGuid));
            EosViewUtils.scrollToErrorField(mFieldHandler, mScrollView);
        } else {
            // With no cached response, or no unconfirmed similar purchase in it, the product goes
            // straight to validation; a similar purchase first asks the user through a dialog.
            if (mTempCartPriceResponse == null) {
                validateProduct(getCartProduct(false, false), quickBuyType);
            } else {
                CartProduct cartProduct = mTempCartPriceResponse.getCart().getProduct(mGuid);
                if (cartProduct != null && cartProduct.getSimilarPurchase() && !cartProduct.getHasSimilarPurchaseConfirmed()
                        && getActivity() != null) {
                    showSimilarPurchaseConfirmedDialog(quickBuyType);
                } else {
                    validateProduct(getCartProduct(false, false), quickBuyType);
                }
            }
        }
    }

    /**
     * Without the shopping-cart feature the global request body is reduced to this product in
     * place, before it is copied. It expects a global request body to exist, since it is
     * dereferenced without a check.
     */
    private void recreateTempRequestBody() {
        // Create a new Temp-RequestBody Package
        CartPriceRequestBody requestBody = getGlobalCartContext().getCartPriceRequestBody();
        if (!BackendManager.getActiveBackend().hasFeatureShoppingCart()) {
            // if tickets cannot be added to the cart, we first need to remove all existing ones
            requestBody.getCart().retainProduct(mGuid);
        }

        // Create a new RequestBody Copy to compare later changes
        Parcel parcel = Parcel.obtain();
        // The parcel round trip yields an independent copy, so products added to the temporary
        // body leave the global cart untouched.
        mTempCartRequestBody = ParcelUtils.copy(parcel, requestBody, CartPriceRequestBody.class.getClassLoader());
        parcel.recycle();
    }

    /**
     * Example: three changes 30 ms apart cancel the first two posts, so one request starts 100 ms
     * after the last change.
     */
    private void repostRefreshRunnable() {
        mHandler.removeCallbacks(mRefreshRunnable);
        mHandler.postDelayed(mRefreshRunnable, REFRESH_DELAY_MS);
    }

    /**
     * Restores the response that onSaveInstanceState wrote to preferences before leaving for the
     * done URL, and marks the price as current so no new request replaces it. Invalid JSON is
     * logged and leaves the previous response and state unchanged.
     */
    private void requestBuyByDoneUrl() {
        // get the product response from before buy via done url
        if (SharedPrefs.contains(getContext(), MobileShopPrefKey.TEMP_BUY_RESPONSE)) {
            String cartResponseJsonStr = SharedPrefs.readString(getContext(), MobileShopPrefKey.TEMP_BUY_RESPONSE, null);
            try {
                mTempCartPriceResponse = GsonUtils.getGson().fromJson(cartResponseJsonStr, CartPriceResponse.class);
                if (mTempCartPriceResponse.hasAccountErrors()) {
                    mProductHasNoAccountErrors = false;
                }
                mPriceState = PS_OK;
            } catch (JsonSyntaxException e) {
                LogCat.e(TAG, "onActivityResult: read TEMP_BUY_RESPONSE from Prefs failed after update. Exception: " + e.toString());
            }
        }
    }

    /**
     * Only a successful result continues. The username is updated when the form returned a
     * non-empty one, then the cached response and account-error flag are cleared and validation
     * runs again with the stored quick-buy type.
     */
    private void requestCodeCartCustomerDataMissing(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // set new username if one was returned
            if (data != null && data.getExtras() != null) {
                String newUser = data.getExtras().getString(CustomerDataFragment.ARG_USERNAME);
                if (newUser != null && newUser.length() > 0) {
                    MobileShopSession.updateUsername(getActivity(), newUser);
                }
            }
            // user was able to fill missing customer data --> re-validate
            mTempCartPriceResponse = null;
            mProductHasNoAccountErrors = true;
            preValidateProduct(mQuickBuyType);
        }
    }

    /**
     * Replaces the product with the one returned by the external endpoint, rebuilds the form and
     * schedules a price request; onActivityResult then refreshes the view.
     */
    private void requestCodeExternalEndpoint(Intent data) {
        if (data != null && data.hasExtra(ExternalProductFragment.EXTERNAL_BASE_PRODUCT)) {
            mProduct = data.getParcelableExtra(ExternalProductFragment.EXTERNAL_BASE_PRODUCT);
            inflateLayoutBlocks(mProduct);
            invalidatePrice();
        }
    }

    /**
     * On success adds the quick-buy request data to the result intent; the same Intent is passed
     * to super.onActivityResult at the end of onActivityResult, so these extras reach it.
     */
    private void requestCodeGooglePay(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (mQuickbuyCartContext != null) {
                Bundle extras = new Bundle();
                CartContext cartContext = getCartContextProvider().getCartContext();
                BuyRequestBody buyRequestBody = getQuickbuyRequestBody(cartContext, true);

                putBuyData(buyRequestBody, extras);
                data.putExtra(BaseFragment.EXTRA_EXTRAS, extras);
            }
        }
    }

    /**
     * After a successful login the request body and response returned by the login fragment
     * continue the flow directly in handleCartValidityInfo, using the stored quick-buy type.
     */
    private void requestCodeLogin(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            getGlobalCartContext().setLoginAccepted(true);

            CartPriceRequestBody requestBody = data.getParcelableExtra(PurchaseLoginFragment.RES_REQUEST_BODY);
            CartPriceResponse cartPriceResponse = data.getParcelableExtra(PurchaseLoginFragment.RES_CART_PRICE_RESPONSE);
            if (cartPriceResponse != null && cartPriceResponse.hasAccountErrors()) {
                mProductHasNoAccountErrors = false;
            }
            handleCartValidityInfo(mQuickBuyType, requestBody, cartPriceResponse);
        }
    }
    
    /**
     * Without a cart in the cached response it falls back to a price request. Otherwise the
     * contingent is registered for this product, its params are copied into both the response and
     * the temporary body, and validateProduct runs again.
     */
    private void requestContingent(final int quickBuyType) {
        setBtnProceedEnabled(false);
        setQuickCheckoutContainerEnabled(true);
        if (mTempCartPriceResponse == null || mTempCartPriceResponse.getCart() == null) {
            requestPrice();
        } else {
            ContingentRegistrationRequest contingentRequest = new ContingentRegistrationRequest(getActivity(), mTempCartRequestBody.getCart().getProduct(mGuid));
            new RequestHandler<ContingentRegistrationResponse>(this) {
                @Override
                protected void doCleanup() {
                    setBtnProceedEnabled(true);
                    setQuickCheckoutContainerEnabled(true);
                    super.doCleanup();
                }

                @Override
                protected void handleResponse(ContingentRegistrationResponse response) {
                    // we copy Contingent Params into Product
                    mTempCartPriceResponse.getCart().getProduct(mGuid).setParams(response.getProduct().getParams());

                    // we also copy into the requestBody
                    mTempCartRequestBody.getCart().getProduct(mGuid).setParams(response.getProduct().getParams());

                    // Lets completeValidateProduct pass the contingent step on the next round;
                    // handleCartPriceResponse resets the flag.
                    mContingentRegistrationFinished = true;

                    // do next step
                    validateProduct(mCartProduct, quickBuyType);
                }
            }.execute(contingentRequest);
        }
    }

    /**
     * Create a new price request to determine the new product price.
     */
    private void requestPrice() {
        // With a ticket action the visibility, state, handler and product checks are skipped, so
        // onProductLoaded can force a first request.
        if (mTicketAction == null) { // these checks are skipped when started with a ticket action
            if (!isVisible() || mPriceState == PS_OK || mFieldHandler == null || mProduct == null || mProduct.isUnsaleable()) {
                return;
            }
        }
        if (mPriceRequest != null) {
            mPriceRequest.cancel();
        }

        // Local errors are checked without validation only to choose the auth type; the request is
        // sent even when errors exist.
        boolean productHasErrors = mFieldHandler.hasLocalErrors(false);
        CartProduct cartProd = getCartProduct(false, false);
        if (cartProd != null) {
            // create a new Temp-RequestBody Package
            recreateTempRequestBody();
            cartProd.setNameAndCategory(getContext(), mProduct);
            cartProd.setUpdatedInCartTime();
            cartProd.updateParamsIfEmpty(mProduct.getParams());
            mTempCartRequestBody.getCart().addProduct(cartProd);
            // Marked as current before sending; a later field change sets PS_INVALIDATED again and
            // a failure sets PS_FAILED.
            mPriceState = PS_OK;
            updateProgressBar(true, null);
            setPriceVisibility(false);
            // The buttons stay disabled until handleCartPriceResponse enables them for a
            // successful response.
            setBtnProceedEnabled(false);
            setQuickCheckoutContainerEnabled(false);

            executeCartPriceRequest(getAuthtype(productHasErrors));
        } else {
            LogCat.e(TAG, "preValidateProduct: message= cardProd == null");
        }
    }

    /**
     * Clears the flag set in onActivityResult once onViewCreated has used it.
     */
    private void resetReCreateOnActivityResultFlag() {
        if(reCreateOnActivityResult) {
            reCreateOnActivityResult = false;
        }
    }
    
    /**
     * Sends the price request for the temporary body. Unlike doProductValidationRequest, a
     * response here only updates the display and does not continue the purchase flow.
     */
    private void executeCartPriceRequest(int authType) {
        CartPriceRequest request = CartPriceRequest.getInstance(mActivity, mTempCartRequestBody, authType);
        mPriceRequest = new RequestHandler<CartPriceResponse>(this) {
            @Override
            protected void doCleanup() {
                if (mPriceRequest == this) {
                    mPriceRequest = null;
                    updateProgressBar(false, null);
                    setPriceVisibility(true);
                }
                super.doCleanup();
            }

            @Override
            protected void onRequestFailed(RequestResult<CartPriceResponse> result) {
                mPriceState = PS_FAILED;
                super.onRequestFailed(result);
            }

            @Override
            protected void handleResponse(CartPriceResponse response) {
                handleCartPriceResponse(response);
            }
        }.execute(request);
    }

    /**
     * Copies the new transaction key into the temporary and the global request body, so the key
     * checks in initPrice and onResume find them equal.
     */
    private void saveTransactionKey(CartPriceResponse cartPriceResponse) {
        if (mTempCartRequestBody != null) {
            mTempCartRequestBody.setTransactionKey(cartPriceResponse.getTransactionKey());
        }

        if (getGlobalCartContext().getCartPriceRequestBody() != null) {
            getGlobalCartContext().getCartPriceRequestBody().setTransactionKey(cartPriceResponse.getTransactionKey());
        }
    }

    private void setBtnProceedEnabled(boolean enabled) {
        if (mBtnProceed != null) {
            mBtnProceed.setEnabled(enabled);
        }
    }

    private void setBtnProceedVisibility(int visibility) {
        if (mBtnProceed != null) {
            mBtnProceed.setVisibility(visibility);
        }
    }

    private void setEmptyViewVisibility(int visibility) {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(visibility);
        }
    }

    private void setGrpButtonsVisibility(int visibility) {
        if (mGrpButtons != null) {
            mGrpButtons.setVisibility(visibility);
        }
    }

    /**
     * A guid set earlier, for example from the arguments, is kept. Otherwise the saved one is
     * restored, and on first creation a new one is generated.
     */
    private void setGuid(Bundle savedInstanceState) {
        if (mGuid == null) {
            if (savedInstanceState != null) {
                mGuid = savedInstanceState.getString(ARG_CART_PRODUCT_GUID);
            } else {
                mGuid = generateGuid();
            }
        }
    }

    /**
     * Only the value "timetable" has an effect here, in setValidityHint; the origin also overrides
     * the one stored in the cart product.
     */
    private void setOrigin(Bundle arguments) {
        if (arguments.containsKey("origin")) {
            mOrigin = arguments.getString("origin");
        }
    }

    private void setPriceVisibility(boolean visible) {
        if (mTvPrice != null && mProgressbar != null) {
            if (visible) {
                mProgressbar.setVisibility(View.GONE);
                mTvPrice.setVisibility(View.VISIBLE);
            } else {
                mProgressbar.setVisibility(View.VISIBLE);
                mTvPrice.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses the first matching source in this order; the last branch only logs. The guid is
     * assigned after the branches because some of them set or clear mGuid.
     */
    private void setProduct(Bundle arguments, Bundle savedInstanceState) {
        setOrigin(arguments);
        if (arguments.containsKey(ARG_PRODUCT_IDENTIFIER)) { // show product from ProductIdentifier
            setProductByProductIdentifier(arguments, savedInstanceState);
        } else if (arguments.containsKey(ARG_FAVOURITE)) {
            setProductByFavorite(arguments, savedInstanceState);
        } else if (arguments.getLong(ARG_FAVOURITE_ID, -1) != -1) {
            setProductByFavoriteId(arguments);
        } else if (arguments.getLong(ARG_PERSONAL_TOPSELLER_ID, -1) != -1) {
            setProductByPersonalTopSellerId(arguments);
        } else if (arguments.getParcelable(ARG_CART_PRODUCT) != null) {
            setProductByRebuyOrFavorite(arguments, savedInstanceState);
        } else if (arguments.getParcelable(TickeosLibrary.DATA_PRODUCT) != null) {
            setProductByProductData(arguments, savedInstanceState);
        } else if (arguments.getParcelable(TickeosLibrary.DATA_SIMLPE_PRODUCT) != null) {
            setProductBySimpleProductData(arguments, savedInstanceState);
        } else if (arguments.getParcelable(ExternalProductFragment.EXTERNAL_BASE_PRODUCT) != null) {
            mProduct = arguments.getParcelable(ExternalProductFragment.EXTERNAL_BASE_PRODUCT);
        } else if (arguments.containsKey(TickeosLibrary.DATA_RELATION_PRODUCT)) { // show external product
            startExternalProductFragmentForResult(arguments);
        } else {
            LogCat.e(TAG, "ProductFragment needs an Argument with key \"product_identifier\" which has a productIdentifier " +
                    "or or an Argument with the key \"de.rendavia.mticket.TickeosLibrary.PRODUCT\" which has a TickeosLibraryProduct object");
        }
        setGuid(savedInstanceState);
    }

    /**
     * Loads the product asynchronously for non-external favorites. The favorite's cart product is
     * taken only on first creation, so values restored in onCreate are not overwritten after a
     * recreation.
     */
    private void setProductByFavorite(Bundle arguments, Bundle savedInstanceState) {
        mFavorite = arguments.getParcelable(ARG_FAVOURITE);
        if (mFavorite != null && !mFavorite.isExternalProduct()) {
            loadProductFromDatabase(mFavorite.getProductIdentifier());
        }
        if (savedInstanceState == null) {
            if (mFavorite != null) {
                mCartProduct = mFavorite.getCartProduct();
            }
        }
    }

    private void setProductByFavoriteId(Bundle arguments) {
        long favoriteId = arguments.getLong(ARG_FAVOURITE_ID, -1);
        loadFavorite(favoriteId);
    }

    private void setProductByPersonalTopSellerId(Bundle arguments) {
        long topSellerId = arguments.getLong(ARG_PERSONAL_TOPSELLER_ID, -1);
        loadPersonalTopSeller(topSellerId);
    }

    /**
     * The matcher resolves the library product to a local product; the cart product is built from
     * the library values and the matcher's sub-product map. A product that is not local leaves
     * mProduct null, so the empty view is shown.
     */
    private void setProductByProductData(Bundle arguments, Bundle savedInstanceState) {
        TickeosLibraryProduct libraryProduct = arguments.getParcelable(TickeosLibrary.DATA_PRODUCT);
        mLibraryProduct = libraryProduct;
        if (libraryProduct != null) {
            TickeosLibraryProductMatcher matcher = new TickeosLibraryProductMatcher(mActivity, libraryProduct);
            if (matcher.isExistingProduct()) {
                mProduct = matcher.getProduct();
                if (savedInstanceState == null) {
                    mCartProduct = libraryProduct.getCartProduct(mProduct.getProductIdentifier(), matcher.getSubProductHashMap());
                }
                mShowValidityHint = true;
            } else {
                LogCat.e(TAG, "TickeosLibraryProduct \"" + libraryProduct.getProductIdentifier() + "\" is not a local product");
            }
        } else {
            LogCat.e(TAG, "TickeosLibraryProduct is null");
        }
    }

    /**
     * Parses the identifier JSON and starts loading the product. The guid comes from the arguments
     * and may be null, in which case setGuid generates one.
     */
    private void setProductByProductIdentifier(Bundle arguments, Bundle savedInstanceState) {
        String productIdentifierJsonStr = arguments.getString(ARG_PRODUCT_IDENTIFIER);
        final ProductIdentifier productIdentifier = GsonUtils.getGson().fromJson(productIdentifierJsonStr, ProductIdentifier.class);
        if (savedInstanceState == null) {
            String cartProductJsonStr = arguments.getString(ARG_CART_PRODUCT);
            if (cartProductJsonStr != null) {
                mCartProduct = GsonUtils.getGson().fromJson(cartProductJsonStr, CartProduct.class);
            }
        }
        loadProductFromDatabase(productIdentifier);
        mGuid = arguments.getString(ARG_CART_PRODUCT_GUID);
    }

    /**
     * With a ticket action the product is loaded from the action's cart product, and fillFields
     * applies that product later; without one the cart product comes directly from the arguments.
     * The guid is cleared so setGuid assigns a saved or fresh one.
     */
    private void setProductByRebuyOrFavorite(Bundle arguments, Bundle savedInstanceState) {
        final TicketActionInternal productActionFromDetailView = arguments.getParcelable(ARG_TICKET_ACTION);
        if (productActionFromDetailView != null) {
            loadProductFromDatabase(productActionFromDetailView.getCartProduct().getProductIdentifier());
        } else {
            mCartProduct = arguments.getParcelable(ARG_CART_PRODUCT);
        }
        if (savedInstanceState == null) {
            mTicketAction = productActionFromDetailView;
        }
        mGuid = null;
    }

    /**
     * Same approach as setProductByProductData, but the preset matcher supplies the sub-products
     * from its preset cart product.
     */
    private void setProductBySimpleProductData(Bundle arguments, Bundle savedInstanceState) {
        mLibraryProduct = arguments.getParcelable(TickeosLibrary.DATA_SIMLPE_PRODUCT);
        final TickeosLibrarySimpleProduct simpleProduct = (TickeosLibrarySimpleProduct) mLibraryProduct;
        if (simpleProduct != null) {
            TickeosLibraryProductPresetMatcher matcher = new TickeosLibraryProductPresetMatcher(mActivity, simpleProduct.getIdentifier());
            if (matcher.isExistingProduct()) {
                mProduct = matcher.getProduct();
                if (savedInstanceState == null) {
                    mCartProduct = simpleProduct.getCartProduct(matcher.getProduct().getProductIdentifier(), matcher.getProductPreset().getCartProduct().getSubProducts());
                }
                mShowValidityHint = true;
            } else {
                LogCat.e(TAG, "TickeosLibrarySimpleProduct \"" + simpleProduct.getIdentifier() + "\" is not a local product");
            }
        } else {
            LogCat.e(TAG, "TickeosLibrarySimpleProduct is null");
        }
    }

    /**
     * Shows the quick-checkout fee text of the chosen payment when it has one, otherwise hides it;
     * mQuickbuyFeeText must already be set by onCreateView.
     */
    private void setQuickBuyFeeText() {
        if (mQuickbuyPayment != null && mQuickbuyPayment.hasFee() && mQuickbuyPayment.getFee().hasQuickCheckout()) {
            mQuickbuyFeeText.setText(mQuickbuyPayment.getFee().getQuickCheckout());
            mQuickbuyFeeText.setVisibility(View.VISIBLE);
        } else {
            mQuickbuyFeeText.setVisibility(View.GONE);
        }
    }

    private void setQuickCheckoutContainerEnabled(boolean enabled) {
        if (mQuickCheckoutContainer != null) {
            mQuickCheckoutContainer.setEnabled(enabled);
        }
    }

    private void setQuickCheckoutContainerVisibility(int visibility) {
        if (mQuickCheckoutContainer != null) {
            mQuickCheckoutContainer.setVisibility(visibility);
        }
    }

    /**
     * For products opened from the timetable, shows the validity hint when the slider's interval
     * is "Sofort", or "Tag" with zero days in past and future. The stored preference decides
     * whether the hint is wanted, unless the backend hides the never-again button, which forces it
     * on.
     */
    private void setValidityHint() {
        if ("timetable".equals(mOrigin)) {
            if (mProduct != null && mProduct.getValidationDateContent() != null) {
                ValidationDateSlider validationDateSlider = ValidationDateSlider.newUninitedSlider(mProduct.getValidationDateContent(), true);
                validationDateSlider.setSemesterProvider(new DBSemesterProvider(getActivity()));
                validationDateSlider.init();

                mShowValidityHint = SharedPrefs.readBoolean(getActivity().getApplicationContext(), MobileShopPrefKey.SHOW_VALIDITY_HINT, true);
                if (BackendManager.getActiveBackend().hasFeatureHideValidityHintNeverShowAgainButton()) {
                    mShowValidityHint = true;
                }
                String interval = validationDateSlider.getInterval();
                int daysInFuture = validationDateSlider.getDaysInFuture();
                int daysInPast = validationDateSlider.getDaysInPast();

                if (interval != null && mShowValidityHint && mProduct.hasInstantlyValidityHint() &&
                        (interval.equals("Sofort")
                                || (interval.equals("Tag") && daysInFuture == 0 && daysInPast == 0))
                ) {
                    showValidityHintDialog();
                    Tracking.getTracker().trackErrorEvent("global", mProduct.getInstantlyValidityHint());
                    mShowValidityHint = false;
                }
            }
        }
    }

    /**
     * Runs only on the first error-free response for a library product. A library price lower than
     * the server price shows the divergent price hint, if the product has one. Example: 2.50
     * against 2.80 gives compareTo < 0. Only when that dialog was not shown is a currency mismatch
     * reported.
     */
    private void showLowerPriceWarningDialogIfNecessary(CartProduct cartProduct) {
        if (mIsFirstPriceResponse && !cartProduct.hasErrors()) {
            if (mLibraryProduct != null) {
                boolean lowerPriceWarningDialogShown = false;
                if (mLibraryProduct.hasPrice() && mLibraryProduct.getPrice().compareTo(cartProduct.getPrice()) < 0) {
                    if (mProduct != null && mProduct.hasDivergentPriceHint()) {
                        CustomErrorDialog.build(getActivity())
                                .setTitle(R.string.error_price_dismatch_title)
                                .setMessage(getProduct().getDivergentPriceHint())
                                .show();
                        Tracking.getTracker().trackErrorEvent("global", getProduct().getDivergentPriceHint());
                        lowerPriceWarningDialogShown = true;
                    }
                }
                Currency cartProdCurrency = Currency.getInstance(cartProduct.getCurrency());
                if (!lowerPriceWarningDialogShown && mLibraryProduct.hasCurrency() && !mLibraryProduct.getCurrency().equals(cartProdCurrency)) {
                    CustomErrorDialog.build(getActivity())
                            .setTitle(R.string.error_currency_dismatch_title)
                            .setMessage(R.string.error_currency_dismatch)
                            .show();
                    Tracking.getTracker().trackErrorEvent("global", getString(R.string.error_currency_dismatch));
                }
            }
        }
    }

    /**
     * Fills the screen for a loaded product: validity hint, one-time inflation, restoring saved
     * field state or filling from mCartProduct, favorite migration and the initial price. Without
     * a product only the empty view is shown.
     */
    private void showProduct(Bundle savedInstanceState) {
        if (mProduct != null) {
            setEmptyViewVisibility(View.GONE);
            setValidityHint();
            if (!mFieldViewsCreated) {
                if (mIsChangeOnExistingProduct) {
                    mRestoringSavedValues = true; // restore user choices
                }
                if (mProduct != null) {
                    inflateLayoutBlocks(mProduct);
                }
                mRestoringSavedValues = false;
            }

            // Saved field state wins over preset values after recreation; the field handler exists
            // here because the inflation above has already run.
            if (savedInstanceState != null) {
                mFieldHandler.restoreInstanceState(savedInstanceState);
            } else {
                fillFields();
            }

            // Favorites stored with the old sub-product structure are rewritten in the background
            // with the current summary and cart product.
            if (mFavorite != null && mFieldHandler.isOldSubProductStructure()) {
                new FavoriteManager.UpdateFavoriteTask(new WeakReference<Context>(getContext())).execute(mFavorite, mFieldHandler.buildSummaryResult(true), getCartProduct(false, true));
            }

            initPrice();
        } else {
            setEmptyViewVisibility(View.VISIBLE);
        }
    }

    /**
     * Three choices: buy anyway, show the existing tickets, or stay and change the product.
     */
    private void showSimilarPurchaseConfirmedDialog(final int quickBuyType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_similar_purchase_title);
        builder.setMessage(R.string.dialog_similar_purchase_confirmation);
        builder.setNeutralButton(getActivity().getString(R.string.dialog_similar_purchase_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Confirming marks both the response product and a fresh cart product from the
                // fields, then runs validation again, so preValidateProduct does not ask a second
                // time.
                CartProduct cartProduct = mTempCartPriceResponse.getCart().getProduct(mGuid);
                if (cartProduct != null) {
                    cartProduct.setHasSimilarPurchaseConfirmed(true);
                    cartProduct = getCartProduct(false, false);
                    if (cartProduct != null) {
                        cartProduct.setSimilarPurchase(true);
                        cartProduct.setHasSimilarPurchaseConfirmed(true);
                        validateProduct(cartProduct, quickBuyType);
                    }
                }
            }
        });
        builder.setPositiveButton(getActivity().getString(R.string.dialog_similar_purchase_show_existing), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The ticket list is opened as an external activity when the library setting
                // supplies one; otherwise the code goes back to a ticket list it came from, or
                // opens the ticket list pager on the valid tab.
                final String action = "de.rendavia.mticket.TickeosLibrary.TICKETLIST." + BackendManager.getActiveBackend().getKey();
                if (!startTicketListActivity(TickeosLibraryInternal.getSetting(action))) {
                    // otherwise fall back to local ticket list
                    if (getTargetFragment() instanceof TicketListFragment) {
                        // we came from TicketListFragment -> just go back
                        getEosFragmentManager().popBackStack();
                    } else {
                        // open the ticket list as new fragment
                        EosFragmentManager eosFragmentManager = getEosFragmentManager();
                        Bundle fragmentArguments = new Bundle();
                        fragmentArguments.putInt(TickeosLibrary.DATA_TICKETLIST_TAB, TicketListTabId.VALID.toInt());
                        eosFragmentManager.showFragment(new TicketListPagerFragment(), fragmentArguments, true, "TicketListPagerFragment");
                    }
                }
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.dialog_similar_purchase_change_product), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // do nothing --> stay in the same Fragment
            }
        });
        builder.create().show();
    }

    /**
     * Copies the quick-buy context into the global cart context before opening the summary, since
     * the summary reads the global context.
     */
    private void showSummaryFragment(MobileShopAuthType authType, CartContext cartContext) {
        getGlobalCartContext().setAuthType(authType);
        getGlobalCartContext().setCartPriceRequestBody(cartContext.getCartPriceRequestBody());
        getGlobalCartContext().setCartPriceResponse(cartContext.getCartPriceResponse(), getContext());
        getGlobalCartContext().setPayment(cartContext.getPayment());
        super.showSummaryFragment();
    }

    /**
     * show validity hint for the product
     */
    private void showValidityHintDialog() {
        final AlertDialog.Builder alertDialogBuilder = CustomErrorDialog.build(mActivity);
        alertDialogBuilder.setTitle(R.string.validity_hint_title);
        alertDialogBuilder.setMessage(mProduct.getInstantlyValidityHint());
        if (!BackendManager.getActiveBackend().hasFeatureHideValidityHintNeverShowAgainButton()) {
            alertDialogBuilder.setNegativeButton(R.string.validity_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() != null) {
                        SharedPrefs.saveBoolean(getActivity().getApplicationContext(), MobileShopPrefKey.SHOW_VALIDITY_HINT, false);
                    }
                }
            });
        }
        alertDialogBuilder.show();
    }

    private void startExternalProductFragmentForResult(Bundle arguments) {
        Fragment externalProductFragment = new ExternalProductFragment(arguments);
        externalProductFragment.setTargetFragment(this, ExternalProductFragment.REQUEST_EXTERNAL_ENDPOINT);
        getEosFragmentManager().performFragmentTransaction(externalProductFragment, true, "ExternalProductFragment");
    }

    /**
     * Opens a copy of the configured intent with the backend key and a refresh flag. Returns false
     * for a null intent or when no activity handles it, so the caller falls back to the local
     * ticket list.
     */
    private boolean startTicketListActivity(Intent settingIntent) {
        if (settingIntent == null) {
            return false;
        }
        Intent intent = new Intent(settingIntent);
        intent.putExtra(TickeosLibrary.EXTRA_BACKEND, BackendManager.getActiveBackend().getKey());
        intent.putExtra("refreshTicketList", true);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException nfe) {
            LogCat.stackTrace(TAG, nfe);
            return false;
        }
    }

    /**
     * For a product already in the cart that has a stored response, the proceed step is computed
     * from that response. Otherwise NEXT_STEP_UNKNOWN is used when there are no account errors, and
     * NEXT_STEP_CUSTOMER_DATA when there are. The returned flag reflects that decision, and the
     * caller stores it.
     */
    private boolean updateButtons(BaseProduct product, CartContext cartContext, boolean isChangeOnExistingProduct, boolean productHasNoAccountErrors, ViewGroup gridLayoutButton) {
        // The grid layout argument is the quick-checkout container; it is hidden here until a
        // price response decides on quick checkout.
        if (product != null && !product.isUnsaleable()) {
            setGrpButtonsVisibility(View.VISIBLE);
            int nextStep;
            if (isChangeOnExistingProduct && cartContext.getCartPriceResponse() != null) {
                // Example: an existing cart product whose stored response still lacks account
                // fields yields NEXT_STEP_CUSTOMER_DATA, and the returned flag becomes false.
                nextStep = NextStepValidator.getNextStep(cartContext.getCartPriceResponse(), super.getCartContextProvider(), isLoginStepNeeded(QUICKBUY_NONE));
                if (nextStep == NextStepValidator.NEXT_STEP_CUSTOMER_DATA) productHasNoAccountErrors = false;
            } else {
                nextStep = productHasNoAccountErrors ? NextStepValidator.NEXT_STEP_UNKNOWN : NextStepValidator.NEXT_STEP_CUSTOMER_DATA;
            }
            mBtnProceed.updateProceedButton(nextStep, null, null, isChangeOnExistingProduct, null);
            setBtnProceedVisibility(View.VISIBLE);
            gridLayoutButton.setVisibility(View.GONE);
        } else {
            setGrpButtonsVisibility(View.GONE);
        }

        return productHasNoAccountErrors;
    }

    /**
     * Shows the inline consent for quick checkout only when the backend enables it and a response
     * is given; updateView passes null to hide it. mCustomerConsentView must already be set.
     */
    private void updateCustomerConstentView(final CartPriceResponse cartPriceResponse) {
        if (BackendManager.getActiveBackend().hasFeatureShowCustomerConsentInline() && cartPriceResponse != null) {
            mCustomerConsentView.setVisibility(View.VISIBLE);
            mCustomerConsentView.updateQuickCheckoutCustomerConsent(mActivity, cartPriceResponse, mQuickbuyPayment,
                    getPaymentHintText(mQuickbuyPayment), isTicketForMe());
        } else {
            mCustomerConsentView.setVisibility(View.GONE);
        }
    }

    /**
     * Errors are applied only once the field handler exists; the ones kept in mErrors are applied
     * again after the next inflation.
     */
    private void updateErrors() {
        if (mErrors != null && mFieldHandler != null) {
            mFieldHandler.setErrors(mErrors);
        }
    }

    /**
     * Shows the price text and sets the proceed button's content description: only the continue
     * label when the price is null, otherwise the continue label, " - " and the price text.
     */
    private void updatePrice(BigDecimal price, String currency) {
        String priceStr = price != null ? FormatUtils.formatPrice(price, currency) : "";
        StringBuilder sbPriceButtonText = new StringBuilder();
        sbPriceButtonText.append(getString(R.string.price, priceStr));

        setPriceVisibility(true);
        if (mTvPrice != null) {
            mTvPrice.setText(sbPriceButtonText);
        }

        if (price == null) {
            // Clears the builder because it still holds the price text just shown.
            sbPriceButtonText.setLength(0); // the string may exist already
            sbPriceButtonText.append(getString(R.string.button_continue));
        } else {
            sbPriceButtonText.insert(0, " - ");
            sbPriceButtonText.insert(0, getString(R.string.button_continue));
        }
        mBtnProceed.setContentDescription(sbPriceButtonText);
    }

    /**
     * Updates the quickbuy button depending on the backend settings, the product and the
     * user's last used quick checkout payment method.
     * @param cartPriceResponse Current price information
     * @param productCanBeBoughtAnonymous True if the selected product can be bought anonymously
     * @see #updateQuickCheckoutViewElements(CartPriceResponse, Payment)
     */
    private void updateQuickBuyButton(final CartPriceResponse cartPriceResponse, final boolean productCanBeBoughtAnonymous) {
        List<Payment> paymentsList;
        // Quick checkout is considered for an authorized user, or when the anonymous type is not
        // "active_ask"; otherwise only the unregistered button is evaluated.
        if (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.AUTHORIZATION || !ServiceUtils.getAnonymousType(getContext()).equals("active_ask")) {
            paymentsList = getValidQuickBuyPayments(cartPriceResponse);
            final QuickCheckoutPaymentRepository quickCheckoutPaymentRepository = new QuickCheckoutPaymentRepository(getContext());
            final PaymentStoringManager paymentStoringManager = new PaymentStoringManager(quickCheckoutPaymentRepository);
            String paymentId = paymentStoringManager.loadLastUsedPaymentIdLocal();
            QuickCheckoutPaymentMethodManager quickCheckoutPaymentMethodManager = new QuickCheckoutPaymentMethodManager();
            Payment pm = quickCheckoutPaymentMethodManager.getQuickCheckoutPayment(paymentsList, paymentId);
            // Without a matching payment the quick-checkout container is hidden; the unregistered
            // button may appear only for a non-authorized user with anonymous type
            // "active_remember".
            if (pm == null) {
                if (MobileShopSession.getAuthType(getContext()) != MobileShopAuthType.AUTHORIZATION && ServiceUtils.getAnonymousType(getContext()).equals("active_remember")) {
                    changeButtonBuyUnregisteredVisibility(true, productCanBeBoughtAnonymous);
                } else {
                    changeButtonBuyUnregisteredVisibility(false, productCanBeBoughtAnonymous);
                }
                setQuickCheckoutContainerVisibility(View.GONE);
            } else {
                mQuickbuyPayment = pm;
                changeButtonBuyUnregisteredVisibility(false, productCanBeBoughtAnonymous);
                updateQuickBuyType();
                updateQuickCheckoutViewElements(cartPriceResponse, pm);
            }
        } else {
            changeButtonBuyUnregisteredVisibility(true, productCanBeBoughtAnonymous);
        }
    }

    /**
     * Update the variable that influences the call in case the user wants to do a quickbuy
     */
    private void updateQuickBuyType() {
        // A registered session gives registered quick checkout; otherwise an anonymous product
        // gives anonymous quick checkout, and any other product falls back to the normal flow.
        if(MobileShopSession.isCurrentAuthTypeRegistered(getContext())) {
            mQuickBuyType = QUICKBUY_REGISTERED;
        } else {
            if(mProduct.isAnonymous()) {
                mQuickBuyType = QUICKBUY_ANON;
            } else {
                mQuickBuyType = QUICKBUY_NONE;
            }
        }
    }

    /**
     * Updates fee text, inline consent and the quick-checkout button for the chosen payment.
     */
    private void updateQuickCheckoutViewElements(CartPriceResponse cartPriceResponse, Payment pm) {
        setQuickBuyFeeText();
        updateCustomerConstentView(cartPriceResponse);
        mQuickCheckoutContainer.updateQuickCheckoutButton(cartPriceResponse, pm, mGuid);
    }

    /**
     * Rebuilds the visible state. showProduct must run first, since updateButtons and updateErrors
     * work on the inflated fields.
     */
    private void updateView(Bundle savedInstanceState) {
        showProduct(savedInstanceState);
        mProductHasNoAccountErrors = updateButtons(mProduct, getGlobalCartContext(), mIsChangeOnExistingProduct, mProductHasNoAccountErrors, mQuickCheckoutContainer);
        updateErrors();
        // A new product keeps proceed disabled until the first price response enables it; an
        // existing cart product can proceed right away.
        setBtnProceedEnabled(mIsChangeOnExistingProduct);
        mViewCreated = true;
        if (addToFavoriteAndClose) {
            // Without a loaded product it starts loading; onProductLoaded then calls updateView
            // again, and this branch opens the add-favorite dialog. mCartProduct must be set here.
            if (mProduct == null) {
                loadProductFromDatabase(mCartProduct.getProductIdentifier());
            } else {
                FavoriteManager.buildAddFavoriteDialog(this, getActivity(), mProduct.getTicketName(), getFavoriteTicketAction(), mProduct.getProductIdentifier(), mFieldHandler.buildSummaryResult(true)).show();
            }
        }
        updateCustomerConstentView(null);
        setQuickBuyFeeText();
    }

    /**
     * Prepares the cart product for the cart with name, currency, starting price and product
     * params, rebuilds the temporary body and continues in completeValidateProduct. A null product
     * only logs a warning.
     */
    private void validateProduct(CartProduct cartProd, int quickBuyType) {
        if (cartProd != null) {
            cartProd.setNameAndCategory(getContext(), mProduct);
            cartProd.setCurrency(mProduct.getCurrency());
            cartProd.setPrice(mProduct.getStartingPrice());
            cartProd.updateParamsIfEmpty(mProduct.getParams());
            // create a new Temp-RequestBody Package
            recreateTempRequestBody();
            if (getContext() != null) {
                Tracking.getTracker().trackCartEvent(getString(R.string.tickeos_tracking_add_product_to_cart), TrackingProduct.getTrackingProduct(cartProd, getContext()));
            }
            // While account errors are pending, the product is not added, so the body holds only
            // the global cart products.
            if (mProductHasNoAccountErrors) {
                mTempCartRequestBody.getCart().addProduct(cartProd);
            }
            cartProd.setUpdatedInCartTime();
            completeValidateProduct(quickBuyType);
        } else {
            LogCat.w(TAG, "validateProduct: cartProd == null");
        }
    }

    /**
     * Let's check the available information (products, paymentmethods, login)
     * to show the next action correctly and collect data from the user if needed
     * @param quickBuyType the requested quickbuy type
     */
    private void validationOfCardComplete(final int quickBuyType,
                                      final CartPriceResponse cartPriceResponse,
                                      final CartContextProvider contextProvider,
                                      final CartContext cartContext) {
        // The next step decides where the flow continues. NEXT_STEP_CUSTOMER_DATA opens the
        // customer-data form, NEXT_STEP_PAYMENT_LIST opens the payment list, NEXT_STEP_PAYMENTS_MISSING
        // reports that no payment method exists, and NEXT_STEP_SUMMARY means the cart is complete.
        // Any other value is only logged.
        int nextStep = NextStepValidator.getNextStep(cartPriceResponse, contextProvider, isLoginStepNeeded(quickBuyType));
        switch(nextStep) {
            // The customer-data form reports back through REQUEST_CART_CUSTOMER_DATA_MISSING, and
            // requestCodeCartCustomerDataMissing then restarts validation.
            case NextStepValidator.NEXT_STEP_CUSTOMER_DATA: // account fields missing
                CustomerDataFieldsResponse customerDataFieldsResponse = new CustomerDataFieldsResponse(cartPriceResponse.getAccountFields());
                ArrayList<ValidationError> errorList = new ArrayList<>(cartPriceResponse.getAccountErrors());
                Fragment customerdatafragment = new CustomerDataFragment(errorList, customerDataFieldsResponse);
                customerdatafragment.setTargetFragment(this, REQUEST_CART_CUSTOMER_DATA_MISSING);
                mActivity.getEosFragmentManager().performFragmentTransaction(customerdatafragment, "CustomerDataFragment");
                break;
            case NextStepValidator.NEXT_STEP_SUMMARY: // cart is valid
                // A cart without a selected payment gets the preselected one from the response
                // before the summary or quick buy.
                if (cartContext.getPayment() == null) {
                    cartContext.setPayment(PaymentMethodHandler.getPreselectedPayment(cartPriceResponse.getPaymentMethods()));
                }
                if (quickBuyType == QUICKBUY_ANON || quickBuyType == QUICKBUY_REGISTERED) {
                    doQuickbuyRequest(contextProvider, quickBuyType);
                } else {
                    showSummaryFragment();
                }
                break;
            case NextStepValidator.NEXT_STEP_PAYMENT_LIST: // payment method needs to be chosen
                Fragment paymentFragment = new PaymentListFragment(false);
                startFragment(paymentFragment, "PaymentListFragment");
                break;
            case NextStepValidator.NEXT_STEP_PAYMENTS_MISSING: // no payment methods available
                int messageRes = R.string.tickeos_msg_missing_payments;
                // TConnect sessions get their own missing-payments message.
                if (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.TCONNECT) {
                    messageRes = R.string.tickeos_msg_missing_payments_tconnect;
                }
                CustomErrorDialog.build(getContext(), messageRes)
                        .setTitle(R.string.tickeos_title_missing_payments).show();
                Tracking.getTracker().trackErrorEvent("global",
                        getString(messageRes));
                break;
            default:
                LogCat.e(TAG, "handleCartValidityInfo: unknown nextStep=" + nextStep);
        }
    }

    /**
     * Must be called before the view is created so onCreateView hides the view and updateView
     * opens the add-favorite dialog.
     */
    public void addToFavoriteAndClose() {
        addToFavoriteAndClose = true;
    }

    public BaseProduct getProduct() {
        return mProduct;
    }

    /**
     * The product screen opens without a login; isLoginStepNeeded decides during the purchase
     * whether one is required.
     */
    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void notifyFieldPermissionRequired(final String permission) {
        super.notifyFieldPermissionRequired(permission);
        // When not resumed, onResume asks for the pending permissions instead.
        if (isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before the deferral check so the next onViewCreated calls updateView instead of
        // reloading a ticket-action product.
        reCreateOnActivityResult = true;
        if (!isResumed()) {
            // Results that arrive before the fragment is resumed are stored and replayed from
            // onResume, and the dispatch below runs then.
            deferActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == REQUEST_LOGIN) {
            requestCodeLogin(resultCode, data);
        } else if (requestCode == REQUEST_CART_CUSTOMER_DATA_MISSING) {
            requestCodeCartCustomerDataMissing(resultCode, data);
        } else if (requestCode == REQUEST_GOOGLE_PAY) { // Google Pay
            requestCodeGooglePay(resultCode, data);
            updateView(null);
        } else if (requestCode == REQUEST_BUY_BY_DONE_URL) { // buy by done url
            requestBuyByDoneUrl();
        } else if (requestCode == ExternalProductFragment.REQUEST_EXTERNAL_ENDPOINT) { // external endpoint
            requestCodeExternalEndpoint(data);
            updateView(null);
        }
        // Every result is also passed to the field handler, whose fields may have started
        // activities of their own.
        if (mFieldHandler != null) {
            mFieldHandler.onActivityResult(requestCode, resultCode, data);
        } else {
            LogCat.e(TAG, "onActivityResult: field handler is not initialized");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAddToFavoriteAndClose() {
        if (addToFavoriteAndClose) {
            getEosFragmentManager().popBackStack();
        }
    }

    @Override
    public void onAttach(Context context) {
        // Registered here and removed in onDetach, so onResourceDownloaded fires only while the
        // fragment is attached.
        TickeosLibraryInternal.addResourceDownloadListener(this);
        super.onAttach(context);
    }

    @Override
    public void onClick(View v) {
        // Focus is cleared before the click is handled.
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
        int id = v.getId();
        if (id == R.id.btn_continue) {
            handleOnClickContinue();
        } else if (id == R.id.btn_buy_unregistered) {
            handleOnClickUnregistered();
        }
    }

    @Override
    protected void onContactDataReceived(final HashMap<String, String> result) {
        // Fills the fields whose role matches the keys of the received contact data.
        JsonObject json = GsonUtils.getGson().toJsonTree(result).getAsJsonObject();
        if (mFieldHandler != null) {
            mFieldHandler.fillByRole(json);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProductNotFoundHelper = new ProductNotFoundHelper(getActivity(), getEosFragmentManager(), getCartContextProvider());

        Bundle arguments = getArguments();
        // Saved values are restored before setProduct, whose branches skip presets when
        // savedInstanceState is non-null, so restored data is not overwritten.
        if (savedInstanceState != null) {
            mQuickBuyType = savedInstanceState.getInt(KEY_QUICKBUY_TYPE, QUICKBUY_NONE);
            mQuickbuyCartContext = savedInstanceState.getParcelable(KEY_QUICKBUY_CONTEXT);
            mCartProduct = savedInstanceState.getParcelable(KEY_CART_PRODUCT);
            mLocalChanges = savedInstanceState.getBoolean(KEY_LOCAL_CHANGES);
        }
        // A ticket action set through setTicketAction replaces argument parsing; onViewCreated
        // loads its product instead.
        if (mTicketAction == null) {
            if (arguments != null) {
                setProduct(arguments, savedInstanceState);
            } else {
                LogCat.e(TAG, "ProductFragment needs an Argument with key \"product_identifier\" which has a productIdentifier " +
                        "or or an Argument with the key \"de.rendavia.mticket.TickeosLibrary.PRODUCT\" which has a TickeosLibraryProduct object");
            }
        }

        setHasOptionsMenu(true);

        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Beacon ticket inspection is used only when the backend supports it and coarse
            // location permission is granted; onDestroy removes the listener.
            if (BackendManager.getActiveBackend().hasFeatureBeaconTicketInspection() && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mBeaconTicketInspection = BeaconTicketInspection.getInstance();
                mBeaconTicketInspection.addTicketInspectionListener(getActivity(), this);
            }
        }

        mFeatureChecker = new FeatureChecker(getContext());
    }

    /**
     * The block dividers are refreshed after the menu is inflated.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product, menu);
        // update all LayoutBlockViews after the menu is inflated
        if (mLayoutBlockManager != null) {
            for (LayoutBlockView blockView : mLayoutBlockManager.getBlocks()) {
                blockView.updateDivider();
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new view hierarchy needs a new inflation of the blocks in showProduct.
        mFieldViewsCreated = false;
        View view = inflater.inflate(R.layout.fragment_product, container, false);

        if (!view.isInEditMode()) {
            // In add-and-close mode the screen stays invisible, since it only hosts the favorite
            // dialog.
            if (addToFavoriteAndClose) {
                view.setVisibility(View.INVISIBLE);
            }
            mScrollView = (ScrollView) view.findViewById(R.id.tickeos_product_parent_view);
            mBlockContainer = (ViewGroup) view.findViewById(R.id.tickeos_product_inflation_area);
            mGrpButtons = (ViewGroup) view.findViewById(R.id.grp_navigation);
            mQuickCheckoutContainer = view.findViewById(R.id.eos_quickcheckout_container);
            mQuickCheckoutContainer.setCallback(this);
            mBtnProceed = (ProceedButton) view.findViewById(R.id.btn_continue);
            mBtnProceed.setOnClickListener(this);
            mBtnUnregistered = (Button) view.findViewById(R.id.btn_buy_unregistered);
            mBtnUnregistered.setOnClickListener(this);
            mEmptyView = view.findViewById(R.id.empty);
            mProgressbarText = (TextView) view.findViewById(R.id.tickeos_progressbar_big_text);
            mQuickbuyFeeText = (TextView) view.findViewById(R.id.quickbuy_fee_text);
            mCustomerConsentView = view.findViewById(R.id.customer_consent_view);
        }

        // take the product from the global cart unless there are local changes
        CartPriceRequestBody requestBody = getGlobalCartContext().getCartPriceRequestBody();
        if (requestBody != null) {
            CartProduct cartProduct = requestBody.getCart().getProduct(mGuid);
            mIsChangeOnExistingProduct = cartProduct != null;
            // Unsaved local edits win; otherwise an existing cart product and the global response
            // are adopted for editing.
            if (!mLocalChanges && mIsChangeOnExistingProduct) {
                mCartProduct = cartProduct;
                mTempCartPriceResponse = getGlobalCartContext().getCartPriceResponse();
            }
        } else {
            mIsChangeOnExistingProduct = false;
        }

        // The quick-buy payment is chosen again by the next price response.
        if (mQuickbuyPayment != null) {
            mQuickbuyPayment = null;
        }


        return view;
    }

    /**
     * Updates the proceed button with next step, price, product and credits, using the base cart
     * provider and the cached response. Credit amounts are copied into the form when the product
     * has one; the field handler must exist then.
     */
    @Override
    public void onCreditsLoaded(List<CreditInfo> creditInfoList) {
        CartProduct cartProduct = null;
        if (mTempCartPriceResponse != null) {
            cartProduct = mTempCartPriceResponse.getCart().getProduct(mGuid);
        }

        ProductIdentifier identifier = null;
        if (mProduct != null) {
            identifier = mProduct.getProductIdentifier();
        }

        int step = NextStepValidator.getNextStep(mTempCartPriceResponse, super.getCartContextProvider(), isLoginStepNeeded(QUICKBUY_NONE));

        BigDecimal price = null;
        if (cartProduct != null) {
            price = cartProduct.getPrice();
        }

        mBtnProceed.updateProceedButton(step, price, identifier, mIsChangeOnExistingProduct, creditInfoList);
        if (cartProduct != null && cartProduct.hasCreditAmount()) {
            fillCredits(cartProduct.getCreditAmount(), mFieldHandler.getViewTypesByClass(ViewTypeCreditAmount.class));
        }
    }

    @Override
    public void onDestroy() {
        if (mBeaconTicketInspection != null) {
            mBeaconTicketInspection.removeTicketInspectionListener(getContext(), this);
        }

        if (mFieldHandler != null) {
            mFieldHandler.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Cancelling the request leaves no current price, so the state becomes PS_INVALIDATED and
     * onResume requests it again.
     */
    @Override
    public void onDestroyView() {
        if (mPriceRequest != null) {
            mPriceRequest.cancel();
            mPriceState = PS_INVALIDATED;
        }
        mErrors = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TickeosLibraryInternal.removeResourceDownloadListener(this);
    }

    /**
     * Shows the preset cart product at once; mProduct is usually still unset, so the empty view
     * appears until onProductLoaded arrives and calls updateView.
     */
    @Override
    public void onFavoriteLoaded(BaseFavorite favorite) {
        mFavorite = favorite;
        if (favorite != null) {
            mCartProduct = favorite.getCartProduct();
            loadProductFromDatabase(mFavorite.getProductIdentifier());
            showProduct(null);
        }
    }

    /**
     * Success and error both show a dialog and close in add-and-close mode; any other result code
     * is treated as an existing name and offers the dialog again.
     */
    @Override
    public void onFavoriteSaved(@NonNull Integer result) {
        if (result.intValue() == FavoriteManager.SaveFavoriteTask.resultCodeOk) {
            if (getActivity() != null) {
                FavoriteManager.buildFavoriteSavedSuccessfulDialog(getActivity(), mProduct.getTicketName()).show();
            }
            if (addToFavoriteAndClose) {
                getEosFragmentManager().popBackStack();
            }
        } else if (result.intValue() == FavoriteManager.SaveFavoriteTask.resultCodeError) {
            if (getActivity() != null) {
                FavoriteManager.buildFavoriteSaveErrorDialog(getActivity()).show();
            }
            if (addToFavoriteAndClose) {
                getEosFragmentManager().popBackStack();
            }
        } else {
            FavoriteManager.buildFavoriteNameExistsDialog(this, getActivity(), mProduct.getTicketName(), getFavoriteTicketAction(), mProduct.getProductIdentifier(), mFieldHandler.buildSummaryResult(true)).show();
        }
    }

    @Override
    public void onFieldActivityResult(FieldIdentifier identifier, int requestCode, int resultCode, Intent data) {
        if (mFieldHandler != null) {
            mFieldHandler.onFieldActivityResult(identifier, requestCode, resultCode, data);
        }

        super.onFieldActivityResult(identifier, requestCode, resultCode, data);
    }

    @Override
    public void onFieldValueChanged(LayoutFieldView field) {
        // Changes made while restoring values are ignored; changes before the fields exist
        // invalidate the price without counting as local edits.
        if (!mRestoringSavedValues) {
            if (mFieldViewsCreated) {
                mLocalChanges = true;
            }
            invalidatePrice();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
        // Handle item selection
        int itemId = item.getItemId();
        // Saving updates the current favorite; onPrepareOptionsMenu shows this item only when
        // mFavorite is set.
        if (itemId == R.id.action_favorite_save) {
            new FavoriteManager.UpdateFavoriteTask(new WeakReference<Context>(getContext())).execute(mFavorite, mFieldHandler.buildSummaryResult(true), getCartProduct(false, true));
            if (getActivity() != null) {
                FavoriteManager.buildFavoriteSavedSuccessfulDialog(getActivity(), mFavorite.getFavoriteName()).show();
                return true;
            }
            return false;
        }
        if (itemId == R.id.action_favorite_add) {
            FavoriteManager.buildAddFavoriteDialog(this, getActivity(), mProduct.getTicketName(), getFavoriteTicketAction(), mProduct.getProductIdentifier(), mFieldHandler.buildSummaryResult(true)).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (mFieldHandler != null) {
            mFieldHandler.onPause();
        }
        // Remembered so onResume can detect a login or logout that happened while paused.
        mLastAuthType = MobileShopSession.getAuthType(getContext());
        super.onPause();
    }

    @Override
    public void onPersonalTopSellerLoaded(BasePersonalTopSeller personalTopSeller) {
        // Presets the top seller's cart product and loads the product; onProductLoaded then shows
        // it.
        if (personalTopSeller != null) {
            mCartProduct = personalTopSeller.getTicketAction().getCartProduct();
            loadProductFromDatabase(personalTopSeller.getProductIdentifier());
        }
    }

    @Override
    protected void onPostRequest() {
        super.onPostRequest();
        setViewsDisabledTemporary(false);
    }

    /**
     * Views are disabled while any base-class request runs and enabled again afterwards.
     */
    @Override
    protected void onPreRequest() {
        super.onPreRequest();
        setViewsDisabledTemporary(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Favorites can be added only for a sellable, non-external, storable product on a backend
        // with favorites; saving also needs a loaded favorite.
        boolean favoritesActive = BackendManager.getActiveBackend().hasFeatureFavorites();
        boolean canAddToFavorites = favoritesActive &&
                mProduct != null &&
                !mProduct.isUnsaleable() && !mProduct.isExternalProduct() &&
                mProduct.isStorableAsFavorite();
        MenuItem item = menu.findItem(R.id.action_favorite_save);
        if (item != null) {
            item.setVisible(canAddToFavorites && mFavorite != null);
        }
        item = menu.findItem(R.id.action_favorite_add);
        if (item != null) {
            item.setVisible(canAddToFavorites);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onProductLoaded(BaseProduct product) {
        // Ignores late results after detaching. An unknown product shows a dialog that leaves the
        // screen.
        if (isAdded()) {
            if (product == null) {
                CustomErrorDialog.build(getContext())
                        .setMessage(R.string.tickeos_product_not_found)
                        .setNeutralButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getEosFragmentManager().popBackStack();
                            }
                        })
                        .show();
            } else {
                mProduct = product;
                if (getActivity() != null) {
                    // The menu is rebuilt because the favorite items depend on mProduct.
                    getActivity().invalidateOptionsMenu();
                }
                updateView(null);
                // With a ticket action the price is requested right away, because requestPrice
                // skips its checks in that mode.
                if (mTicketAction != null) {
                    requestPrice();
                }
            }
        }
    }

    @Override
    public void onQuickCheckoutAction(QuickCheckOutContainer.QuickBuyButtonType quickBuyType) {
        // The button type is not used; mQuickBuyType chooses the variant.
        handleOnClickQuickBuy();
    }

    @Override
    public void onResourceDownloaded(Resource resource, File file) {
        // Replaces the payment button image when the downloaded resource is the logo of the chosen
        // quick-checkout payment.
        if (mQuickbuyPayment != null) {
            String drawableIdentifier = mQuickbuyPayment.getLogoResourceIdentifierQuickcheckout();
            if (drawableIdentifier != null && drawableIdentifier.equals(resource.getIdentifier())) {
                mQuickCheckoutContainer.setPaymentButtonDrawable(TickeosLibraryInternal.getDrawableByIdentifier(getActivity(), drawableIdentifier));
            }

        }
    }

    @Override
    public void onResourceDownloadFinished(boolean hasDownloaded) { }

    @Override
    public void onResume() {
        super.onResume();

        // Field handler resume and pending permission requests happen before replaying deferred
        // activity results, so replayed results reach resumed fields.
        if (mFieldHandler != null) {
            mFieldHandler.onResume();
            requestRequiredPermissionsNow();
        }
        replayDeferredActivityResults();
        if (mQuickCheckoutContainer != null) {
            mQuickCheckoutContainer.resetSwipeButton();
        }

        // Invalidate the price when login state or response has changed since last onPause call
        if (mLastAuthType == null) {
            mLastAuthType = getGlobalCartContext().getAuthType();
        }
        if (mLastAuthType != null && mLastAuthType != MobileShopSession.getAuthType(getContext())) {
            mPriceState = PS_INVALIDATED;
        }
        // A cached response is shown again only if its transaction key matches the global request
        // body, or no global body exists; otherwise it is treated as outdated.
        if (mTempCartPriceResponse != null && mTempCartPriceResponse.getTransactionKey() != null) {
            if (getGlobalCartContext().getCartPriceRequestBody() == null ||
                    mTempCartPriceResponse.getTransactionKey().equals(getGlobalCartContext().getCartPriceRequestBody().getTransactionKey())) {
                handleCartPriceResponse(mTempCartPriceResponse);
            } else {
                mPriceState = PS_INVALIDATED;
            }
        }

        // Also requests a price when no cached response or key exists.
        if (mPriceState != PS_OK || mTempCartPriceResponse == null || mTempCartPriceResponse.getTransactionKey() == null) {
            invalidatePrice();
        }

        Tracking.getTracker().trackPageEvent(getActivity(), getString(R.string.tickeos_tracking_view_product));

        // track the viewed product
        if (mCartProduct != null && mProduct != null) {
            mCartProduct.setNameAndCategory(getContext(), mProduct);
            if (getContext() != null) {
                Tracking.getTracker().trackCartEvent(getString(R.string.tickeos_tracking_view_product_cart), TrackingProduct.getTrackingProduct(mCartProduct, getContext()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag comes from the base class. The response is serialized with complex map keys and
        // read back by requestBuyByDoneUrl after a done-URL purchase.
        if (mSaveTempCartPriceResponse) {
            if (mTempCartPriceResponse != null) {
                String priceResponse = new GsonBuilder().enableComplexMapKeySerialization().create().toJson(mTempCartPriceResponse);
                SharedPrefs.saveString(getContext(), MobileShopPrefKey.TEMP_BUY_RESPONSE, priceResponse);
            }
        }

        // Read back in onCreate; the guid is read back in setGuid and the field state in
        // showProduct.
        outState.putParcelable(KEY_CART_PRODUCT, mCartProduct);
        outState.putBoolean(KEY_LOCAL_CHANGES, mLocalChanges);
        outState.putString(ARG_CART_PRODUCT_GUID, mGuid);
        outState.putInt(KEY_QUICKBUY_TYPE, mQuickBuyType);
        outState.putParcelable(KEY_QUICKBUY_CONTEXT, mQuickbuyCartContext);
        if (mFieldHandler != null) {
            mFieldHandler.saveInstanceState(outState);
        }
    }

    @Override
    public void onStop() {
        // Stops the pending price refresh and the database tasks; a running price request is
        // cancelled in onDestroyView.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRefreshRunnable);
        }
        if (mCreditsDbTask != null) {
            mCreditsDbTask.cancel(true);
        }
        if (mFavoriteByIdDbTask != null) {
            mFavoriteByIdDbTask.cancel(true);
        }
        if (mGetPoductByIdentifierDbTask != null) {
            mGetPoductByIdentifierDbTask.cancel(true);
        }
        if (mPersonalTopSellerByIdDbTask != null) {
            mPersonalTopSellerByIdDbTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onTicketInspectionFinished() {
        mTicketInspectionInProgress = false;
    }

    @Override
    public void onTicketInspectionInProgress(BeaconScanResult scanResult) {
        mTicketInspectionInProgress = true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A ticket action on a fresh view only sets the guid and loads the product, and
        // onProductLoaded builds the view; after an activity result or without an action the view
        // is built at once.
        if (mTicketAction != null && !reCreateOnActivityResult) {
            setGuid(savedInstanceState);
            loadProductFromDatabase(mProductIdentifer);
        } else {
            updateView(savedInstanceState);
        }
        resetReCreateOnActivityResultFlag();
    }

    /**
     * Views are enabled again so the user can fix the fields; the errors are kept for
     * re-application.
     */
    public void setErrors(List<ValidationError> errors) {
        setViewsDisabledTemporary(false);
        mErrors = errors;
        updateErrors();
    }

    /**
     * Must be called before onCreate so argument parsing is skipped; the action must carry a cart
     * product, since its identifier is read here.
     */
    public void setTicketAction(TicketActionInternal ticketAction) {
        mTicketAction = ticketAction;
        mProductIdentifer = ticketAction.getCartProduct().getProductIdentifier();
    }

    /**
     * Enables/Disables the buttons and the layout fields.
     * @param disabled true if the views should be disabled
     */
    public void setViewsDisabledTemporary(boolean disabled) {
        // Buttons are touched only after updateView, while the navigation and field views change
        // whenever they exist.
        if(mViewCreated) {
            setBtnProceedEnabled(!disabled);
            setQuickCheckoutContainerEnabled(!disabled);
        }

        if (getNavigationController() != null) {
            getNavigationController().setButtonEnabled(!disabled);
        }

        if (mLayoutBlockManager != null) {
            mLayoutBlockManager.setLayoutFieldViewsDisabledTemporary(disabled);
        }
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        // The navigation bar is hidden; the headline is set only when not in add-and-close mode.
        getNavigationController().hide();
        if (!addToFavoriteAndClose) {
            getNavigationController().setHeadline(R.string.headline_product);
        }
    }

    /**
     * Stores the identifier as JSON and the guid of the cart product to edit, which
     * setProductByProductIdentifier reads back.
     */
    public ProductFragment(ProductIdentifier productIdentifier, String cartProductGuid) {
        this();

        initArguments().putString(ARG_PRODUCT_IDENTIFIER, productIdentifier.getSerializedJsonString());
        initArguments().putString(ARG_CART_PRODUCT_GUID, cartProductGuid);
    }

    /**
     * Passes a library product, which setProductByProductData matches against the local products.
     */
    public ProductFragment(TickeosLibraryProduct product) {
        this();

        initArguments().putParcelable(TickeosLibrary.DATA_PRODUCT, product);
    }
}
