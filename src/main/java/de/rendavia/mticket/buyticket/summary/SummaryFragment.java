/*
 * Presents the cart checkout screen: it turns the layout blocks of the stored cart price response
 * into form views, lets the user choose a payment and fill in data, and sends the buy request from
 * the navigation button. A price request built in executeCartPriceRequest returns through
 * handleCartValidityInfo. That method stores the response, rebuilds the views in
 * inflateLayoutBlocks, refills the payment fields, drops products the server no longer returns,
 * shows errors and updates the button. Cart data, the chosen payment and the last response are
 * shared through the cart context from getCartContextProvider. mFieldHandler is rebuilt on every
 * successful inflation, and edits to product or voucher fields trigger a new price request.
 * Entered values survive view recreation through mCustomerFieldJson, which onStop and
 * onSaveInstanceState snapshot and onCreateView restores.
 */
package de.rendavia.mticket.buyticket.summary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseInlineMessageFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.FeatureChecker;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryResourceDownloadListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.payment.PaymentUtil;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.cache.UrlDrawableCache;
import de.rendavia.mticket.cardio.CardIoAccessor;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.dashboard.DashboardFragment;
import de.rendavia.mticket.googlepay.GooglePayAccessor;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.HapticFeedbackHandler;
import de.rendavia.mticket.helper.JWTHelper;
import de.rendavia.mticket.helper.ProductNotFoundHelper;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.internal.LibraryCheck;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.cartprice.Cart;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.modelutils.CustomerConsentHelper;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.cartprice.CartPriceRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.tracking.TrackingProduct;
import de.rendavia.mticket.view.BaseLayoutBlockMerger;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.GeneralFieldHandler;
import de.rendavia.mticket.view.LayoutBlockView;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.container.CustomerConsentView;
import de.rendavia.ticketkauf.helper.ErrorListener;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class providing final checkout at the moment.
 */
public class SummaryFragment extends BaseInlineMessageFragment implements TickeosLibraryResourceDownloadListener, LayoutFieldView.OnFieldValueChangedListener,
        ErrorListener, UrlDrawableCache.Listener {

    /**
     * Log tag used by every LogCat call in this class.
     */
    public static final String TAG = "SummaryFragment";

    public static final String KEY_SUMMARY = "summary_result";
    public static final String KEY_PAYMENT = "payment";
    public static final String KEY_CUSTOMER_CONSENT = "customer_consent";

    /**
     * Identifies the card number field inside the "payment_method" block. Its presence after
     * inflation sets mIsCreditCard, which onPrepareOptionsMenu needs before it shows the card
     * scanning item.
     */
    private static final FieldIdentifier IDENT_PAN = new FieldIdentifier(null, "payment_method", "Pan");
    /**
     * Bundle key for the saved field values. It is prefixed with the class name so it cannot clash
     * with keys written by the superclass into the same bundle.
     */
    private static final String JSONFIELDS = SummaryFragment.class.getName() + ".jsonFields";
    /**
     * Request codes for the card scanner activity, the camera permission request and the return
     * from the app settings screen. onActivityResult and onRequestPermissionsResult switch on
     * them.
     */
    private static final int REQUEST_CARDIO = 30;
    private static final int REQUEST_PERMISSION_CAMERA_CARDIO = 31;
    private static final int REQUEST_PERMISSION_SETTINGS = 32;

    private ScrollView mScrollView;
    private FieldHandler mFieldHandler;
    private View mNavigationButton;
    private ViewGroup mButtonContainer;
    /**
     * Starts true and is cleared only at the end of a successful inflation. While it is true,
     * onFieldValueChanged ignores callbacks, so fields filled in code during a rebuild do not set
     * off price requests. If inflation finds no price response, the flag stays true.
     */
    private boolean mIsInflating = true;
    /**
     * Snapshot of the form values as nested JSON. It is set from saved state, from the stored
     * customer prefill data, and in onStop and onSaveInstanceState, and is written back into the
     * fields after each view creation.
     */
    private JsonObject mCustomerFieldJson;
    /**
     * Block views currently on screen. inflateLayoutBlocks clears and refills this list and hands
     * it to the new GeneralFieldHandler.
     */
    private ArrayList<LayoutBlockView> mLayoutBlocks = new ArrayList<LayoutBlockView>();
    /**
     * Errors passed in through setErrors. onStart shows them via showErrors and onStop drops them,
     * so they are displayed for one start only.
     */
    private ArrayList<ValidationError> mValidationErrors;
    private boolean mIsCreditCard;
    private ProductNotFoundHelper mProductNotFoundHelper;
    private CustomerConsentView mCustomerConsentView;
    /**
     * Handler of the most recent cart price request. Its cleanup resets the UI only while it is
     * still this field's value, so a finishing older request cannot end the progress state of a
     * newer one.
     */
    private RequestHandler<CartPriceResponse> mCartRequest;

    /**
     * Adds the given customer consent fields back to the layout block.
     */
    private void addRequiredCustomerConsent(BaseLayoutBlock block, List<BaseLayoutField> customerConsentFields) {
        // Appends to the block model's own field list, so the passed block is changed in place.
        for (BaseLayoutField baseLayoutField : customerConsentFields) {
            block.getFields().add(baseLayoutField);
        }
    }

    /**
     * Nothing happens before the first inflation has created a field handler.
     */
    private void buyProducts() {
        if (mFieldHandler == null) {
            return;
        }
        // When local validation fails, no request is sent: the user gets error haptics and the
        // scroll view moves to the first faulty field.
        if (!mFieldHandler.hasLocalErrors(true)) {
            executeBuyRequest(getCartContextProvider(), createBuyRequestBody(true));
        } else {
            HapticFeedbackHandler.performErrorFeedback(getView());
            EosViewUtils.scrollToErrorField(mFieldHandler, mScrollView);
        }
    }

    /**
     * Maps the current field values (read without validation) onto a BuyRequestBody through Gson,
     * so request properties come from the field JSON. With addCartProducts true it also copies the
     * cart, the transaction key and the total price from the stored response, so that case expects
     * a price response with a cart to be stored. executeCartPriceRequest passes false because it
     * only needs vouchers from the fields.
     */
    private BuyRequestBody createBuyRequestBody(boolean addCartProducts) {
        JsonObject fieldObj = getJsonValues(false);
        BuyRequestBody requestBody = GsonUtils.getGson().fromJson(fieldObj, BuyRequestBody.class);

        CartPriceRequestBody cartPriceRequestBody = getCartContextProvider().getCartContext().getCartPriceRequestBody();
        CartPriceResponse cartPriceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
        if (addCartProducts) {
            requestBody.fillWithCart(cartPriceRequestBody.getCart());
            requestBody.setTransactionKey(cartPriceResponse.getTransactionKey());
            requestBody.setTotalPrice(cartPriceResponse.getCart().getTotalPrice());
        }
        // Consent is marked as accepted only when the inline consent feature is on and the
        // response carries a cart summary whose blocks can be read.
        if (BackendManager.getActiveBackend().hasFeatureShowCustomerConsentInline() && cartPriceResponse != null
                && cartPriceResponse.getCart() != null && cartPriceResponse.getCart().getSummary() != null) {
            CustomerConsentHelper.acceptCustomerConsent(requestBody, cartPriceResponse.getCart().getSummary().getLayoutBlocks(),
                    true);
        }
        return requestBody;
    }

    /**
     * Reuses the transaction key of the previous response so the server keeps working on the same
     * transaction. Touches are blocked and the progress bar is shown before the request. doCleanup
     * undoes both, and handleCartValidityInfo undoes them on success.
     */
    private void executeCartPriceRequest() {
        CartPriceRequestBody requestBody = getCartContextProvider().getCartContext().getCartPriceRequestBody();
        CartPriceResponse response = getCartContextProvider().getCartContext().getCartPriceResponse();

        if (response != null) {
            requestBody.setTransactionKey(response.getTransactionKey());
        }

        WindowFlagManagerUtil.setWindowFlagsNotTouchable(getActivity());
        updateProgressBar(true, getString(R.string.dialog_cart_udpate));

        // add vouchers from updated fields to the cart, if any
        BuyRequestBody tmp = createBuyRequestBody(false);
        if (tmp.hasVouchers()) {
            requestBody.getCart().addVouchers(tmp.getVouchers());
        }

        // The auth type sent with the request is AUTH_ANON for anonymous sessions and AUTH_REQUIRED
        // otherwise.
        int authType = CartPriceRequest.AUTH_REQUIRED;
        if (MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.ANONYMOUS) {
            authType = CartPriceRequest.AUTH_ANON;
        }
        // Stale products are dropped from the body before it is sent. The dialog only informs the
        // user and the request goes ahead either way; its button just closes it.
        int removed = requestBody.checkAndRemoveForgottenProducts();
        if (removed > 0) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_cart_product_was_removed_title)
                    .setMessage(getContext().getResources().getString(R.string.dialog_cart_product_was_removed))
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        CartPriceRequest request = CartPriceRequest.getInstance(getActivity(), requestBody, authType);
        // The handler is stored before execute returns, which lets doCleanup check that it is
        // still the current request.
        mCartRequest = new RequestHandler<CartPriceResponse>(this) {
            @Override
            protected void doCleanup() {
                // Besides clearing progress and the touch block, this removes fragments when the
                // session is no longer authenticated after the request. It then recomputes the
                // button state from whatever the context now holds.
                if (mCartRequest == this) {
                    mCartRequest = null;
                    updateProgressBar(false, "");
                    WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
                    if (!MobileShopSession.isAuthenticated(getContext())) {
                        getEosFragmentManager().removeFragments();
                    }
                    updateButtonState();
                }
                super.doCleanup();
            }

            @Override
            protected void handleResponse(CartPriceResponse response) {
                // On success the response is applied first and the navigation (headline and buy
                // button) is rebuilt afterwards, so the button text is computed from the new price
                // and payment.
                handleCartValidityInfo(response);
                setupNavigation();
            }
        }.execute(request);
    }

    /**
     * A null JSON leaves the fields as they are.
     */
    private void fillFields(JsonObject fieldJson) {
        if (mFieldHandler == null) {
            return;
        }
        if (fieldJson != null) {
            mFieldHandler.fillFields(fieldJson);
        }
    }

    /**
     * PaymentUtil fills a map from hidden field name to value for the given payment. Each entry is
     * written into the matching field of the "payment_method" block. A field missing from the
     * current layout is logged and skipped, not treated as an error.
     */
    private void fillHiddenPaymentFields(Payment cartPayment) {
        if (mFieldHandler != null) {
            // set all hidden payment related fields using values determined by the library
            HashMap<String, String> results = new HashMap<>();

            PaymentUtil.fillHiddenFields(mActivity, cartPayment, results);

            for (Map.Entry<String, String> entry : results.entrySet()) {
                FieldIdentifier identifier = new FieldIdentifier(null, "payment_method", entry.getKey());
                LayoutFieldView layoutFieldView = mFieldHandler.findField(identifier);
                if (layoutFieldView != null) {
                    layoutFieldView.getViewType().setValue(entry.getValue());
                } else {
                    LogCat.e(TAG, "fillHiddenPaymentFields  field=" + entry.getKey() + " not found");
                }
            }
        }
    }

    /**
     * Wraps the payment as {"payment_method": {"payment_choice": payment}} so the field handler
     * routes it to the payment choice field, then sets the hidden payment fields. The hidden
     * fields are set even when no field handler exists, and then fillHiddenPaymentFields does
     * nothing itself.
     */
    private void fillPaymentChoice(Payment payment) {
        if (mFieldHandler != null) {
            JsonObject fieldJson = new JsonObject();
            JsonObject paymentFieldJson = new JsonObject();
            paymentFieldJson.add("payment_choice", GsonUtils.getGson().toJsonTree(payment));
            fieldJson.add("payment_method", paymentFieldJson);
            mFieldHandler.fillFields(fieldJson);
        }
        fillHiddenPaymentFields(payment);
    }

    /**
     * Returns an empty object when no field handler exists yet, so callers never get null.
     */
    private JsonObject getJsonValues(boolean validationAllowed) {
        JsonObject fieldJson = new JsonObject();
        if (mFieldHandler != null) {
            mFieldHandler.putFieldValues(fieldJson, validationAllowed, false);
        }
        return fieldJson;
    }

    /**
     * The dashboard feature wins over the product list. If the fragment that opened this one is
     * already the destination, the back stack is popped instead of stacking a second copy. With
     * neither feature nothing happens.
     */
    private void goToRootScreen(Backend backend) {
        if (backend.hasFeatureDashboard()) {
            if (getTargetFragment() instanceof DashboardFragment) {
                getEosFragmentManager().popBackStack();
            } else {
                startFragment(new DashboardFragment(), "DashboardFragment");
            }
        } else {
            if (backend.hasFeatureProductList()) {
                if (getTargetFragment() instanceof ProductListFragment) {
                    getEosFragmentManager().popBackStack();
                } else {
                    // With favourites the pager variant is opened, otherwise the plain list. Both
                    // are marked with origin "direct".
                    if (BackendManager.getActiveBackend().hasFeatureFavorites()) {
                        BaseFragment navigationFragment = new ProductListPagerFragment();
                        navigationFragment.initArguments().putString("origin", "direct");
                        getEosFragmentManager().performFragmentTransaction(navigationFragment, "ProductListPagerFragment");
                    } else {
                        BaseFragment navigationFragment = new ProductListFragment();
                        navigationFragment.initArguments().putString("origin", "direct");
                        getEosFragmentManager().performFragmentTransaction(navigationFragment, "ProductListFragment");
                    }
                }
            }
        }
    }

    /**
     * The order matters: the response and auth type are stored first because inflateLayoutBlocks
     * and checkAuthChanged read them from the context. A lone payment method is selected before
     * inflation so the merged payment blocks already include it.
     */
    private void handleCartValidityInfo(CartPriceResponse response) {
        getCartContextProvider().getCartContext().setCartPriceResponse(response, getContext());
        getCartContextProvider().getCartContext().setAuthType(MobileShopSession.getAuthType(getContext()));
        if (response.getPaymentMethods().size() == 1) {
            setPayment(response.getPaymentMethods().get(0));
        }
        inflateLayoutBlocks();
        Payment cartPayment = getCartContextProvider().getCartContext().getPayment();
        fillPaymentChoice(cartPayment);

        // Remove deleted product from our internal model, so that we don't send a not existing product to the server.
        Cart returnedCart = response.getCart();
        // Vouchers are replaced by the server's list. Iterating over a copy of the product list
        // allows removal from the live list during the loop. Example: internal GUIDs A, B, C and
        // returned A, C remove B only.
        if (returnedCart != null) {
            CartPriceRequestBody cartPriceRequestBody = getCartContextProvider().getCartContext().getCartPriceRequestBody();
            List<CartProduct> returnedProducts = returnedCart.getProducts();
            cartPriceRequestBody.getCart().setVouchers(returnedCart.getVouchers());
            for (CartProduct internalProduct : new ArrayList<>(cartPriceRequestBody.getCart().getProducts())) {
                boolean deletedProduct = true;
                for (CartProduct returnedProduct : returnedProducts) {
                    if (internalProduct.getGuid().equals(returnedProduct.getGuid())) {
                        deletedProduct = false;
                    }
                }
                if (deletedProduct) {
                    cartPriceRequestBody.getCart().getProducts().remove(internalProduct);
                }
            }
        }
        // Errors are applied after inflation so they reach the new field handler instead of the
        // replaced one.
        showCartErrors(response);
        updateButtonState();
        updateProgressBar(false, "");
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
    }

    /**
     * Builds the form from the summary blocks of the stored response, merged with the chosen
     * payment and its fee, and for anonymous sessions with the prefill checkbox. Old views are
     * discarded first. Without a stored response the area stays empty and mFieldHandler and
     * mIsCreditCard keep their previous values.
     */
    private void inflateLayoutBlocks() {
        mIsInflating = true;
        LinearLayout viewList = (LinearLayout) mScrollView.findViewById(R.id.tickeos_summary_inflation_area);
        viewList.removeAllViews();
        mLayoutBlocks.clear();

        CartPriceResponse cartPriceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
        if (cartPriceResponse != null) {
            Payment payment = getCartContextProvider().getCartContext().getPayment();
            List<BaseLayoutBlock> paymentFeeBlocks = BaseLayoutBlockMerger.mergePaymentBlocks(
                    cartPriceResponse.getCart().getSummary().getLayoutBlocks(), payment);
            if (payment != null) {
                paymentFeeBlocks = BaseLayoutBlockMerger.mergePaymentFeeBlocks(paymentFeeBlocks, payment.getFee());
            }
            if (BackendManager.getActiveBackend().hasFeatureAnonymousPurchase()) {
                if (BackendManager.getActiveBackend().hasFeaturePrefillCustomerDataAtUnregisteredPurchase()
                        && (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.ANONYMOUS)) {
                    paymentFeeBlocks = BaseLayoutBlockMerger.mergeCustomerDataPrefillCheckbox(getContext(), paymentFeeBlocks);
                }
            }
            // Consent fields are collected once from all merged blocks before the loop changes any
            // block.
            List<BaseLayoutField> customerConsentFields = CustomerConsentHelper.getCustomerConsentFields(paymentFeeBlocks, true);
            // the customer consent fields are left out of the block views and added back to the first block afterwards
            boolean customerConsentFieldsAdded = false;
            // With inline consent, each block loses its consent fields before its view is built,
            // so they are not rendered in the form; setButtonText shows consent through
            // mCustomerConsentView instead. After the first block's view exists, all collected
            // consent fields are appended back to that first block's model.
            for (BaseLayoutBlock layoutBlockWithCustomerConsent : paymentFeeBlocks) {
                BaseLayoutBlock layoutBlock;
                if (BackendManager.getActiveBackend().hasFeatureShowCustomerConsentInline()) {
                    layoutBlock = removeRequiredCustomerConsent(layoutBlockWithCustomerConsent, customerConsentFields);
                } else {
                    layoutBlock = layoutBlockWithCustomerConsent;
                }
                LayoutBlockView layoutBlockView = new LayoutBlockView(getActivity(), layoutBlock, this, false);
                // Blocks that yield no field views are left out, so empty sections do not appear
                // and are not handed to the field handler.
                if (layoutBlockView.getFieldViews().size() > 0) {
                    mLayoutBlocks.add(layoutBlockView);
                    viewList.addView(layoutBlockView);
                }
                if (BackendManager.getActiveBackend().hasFeatureShowCustomerConsentInline() && !customerConsentFieldsAdded) {
                    addRequiredCustomerConsent(layoutBlockWithCustomerConsent, customerConsentFields);
                    customerConsentFieldsAdded = true;
                }
            }
            // The flag is cleared only after the new handler exists, so later user edits reach
            // onFieldValueChanged.
            mFieldHandler = new GeneralFieldHandler(getActivity(), mLayoutBlocks, null, this);
            mIsInflating = false;
            // Rebuilding the options menu lets onPrepareOptionsMenu re-evaluate the card scanning
            // item against the new mIsCreditCard.
            mIsCreditCard = mFieldHandler.findField(IDENT_PAN) != null;
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Inflation discards entered values, so the given snapshot is written back into the new views
     * afterwards.
     */
    private void invalidateAndReloadUserChangeOnLayoutBlocks(JsonObject customerFieldJson) {
        inflateLayoutBlocks();
        if (customerFieldJson != null) {
            fillFields(customerFieldJson);
        }
    }

    /**
     * Runs only with both anonymous purchase features and the user's stored opt-in. The stored
     * customer JSON is nested under "customer" to match the form's block structure. A string that
     * does not parse, or is not a JSON object (getAsJsonObject then throws IllegalStateException),
     * is logged and leaves mCustomerFieldJson unchanged.
     */
    private void prefillPersonalData() {
        if (BackendManager.getActiveBackend().hasFeatureAnonymousPurchase() &&
                BackendManager.getActiveBackend().hasFeaturePrefillCustomerDataAtUnregisteredPurchase() &&
                SharedPrefs.readBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false)) {
            String customerFieldJsonString = SharedPrefs.readString(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL, "");
            if (!customerFieldJsonString.equals("")) {
                try {
                    JsonObject jsonFields = new JsonObject();
                    jsonFields.add("customer", new JsonParser().parse(customerFieldJsonString).getAsJsonObject());
                    mCustomerFieldJson = jsonFields;
                } catch (JsonSyntaxException | IllegalStateException e) {
                    LogCat.e(TAG, "onAttach: read CartContext from Prefs failed after update. Exception: " + e.toString());
                }
            }
        }
    }

    /**
     * Removes the fields by equality from the block's own list and returns the same, changed
     * block.
     */
    private BaseLayoutBlock removeRequiredCustomerConsent(BaseLayoutBlock layoutBlock, List<BaseLayoutField> customerConsentFields) {
        for (BaseLayoutField customerConsentField : customerConsentFields) {
            layoutBlock.getFields().remove(customerConsentField);
        }
        return layoutBlock;
    }

    /**
     * Guards the call made before any button has been inflated.
     */
    private void setButtonEnabled(boolean enabled) {
        if (mNavigationButton != null) {
            mNavigationButton.setEnabled(enabled);
        }
    }

    /**
     * Picks the button layout: the Google Pay button when the button is the buy action, that
     * payment is chosen and Play services report SUCCESS. PayPal uses a logo layout depending on
     * whether the payment is stored, the purchase confirmation preference and the app language.
     * Every other case gets the plain navigation button. Layouts inflated with attachToRoot true
     * return the container, hence the findViewById. Those inflated with false are added
     * explicitly.
     */
    private void setButtonText(final BuyButtonParameters buyButton) {
        Payment payment = getCartContextProvider().getCartContext().getPayment();

        mButtonContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        if (getString(R.string.tickeos_tracking_summary_button_buy).equals(buyButton.getButtonIdent()) &&
                (payment != null && payment.getId().equalsIgnoreCase("logpay_wallet_google_pay")) &&
                (GooglePayAccessor.isAvailable(getContext()) == ConnectionResult.SUCCESS)) {
            mNavigationButton = inflater.inflate(R.layout.buy_with_googlepay_button, mButtonContainer, false);
            mButtonContainer.addView(mNavigationButton);
        } else if (payment != null && payment.getType().equalsIgnoreCase("paypal")) {
            FeatureChecker checker = new FeatureChecker(getContext());
            int compatibility = checker.isAvailable(payment.getNeededFeatures());
            if (compatibility == FeatureChecker.AVAILABLE) {
                if (payment.isStored()) {
                    if (SharedPrefs.readBoolean(mActivity, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, false)) {
                        mNavigationButton = inflater.inflate(R.layout.tickeos_button_buy_with_paypal_logo_left, mButtonContainer, false);
                        mButtonContainer.addView(mNavigationButton);
                    } else {
                        mNavigationButton = inflater.inflate(R.layout.tickeos_button_navigation, mButtonContainer,
                                true).findViewById(R.id.btn_navigation);
                    }
                } else {
                    // For German the proceed layout with the logo on the right is used, for every
                    // other language the one with the logo on the left.
                    if (ResourceUtils.getAppLanguageISO(getContext().getResources()).equals("de")) {
                        mNavigationButton = inflater.inflate(R.layout.tickeos_button_proceed_with_paypal_logo_right, mButtonContainer, false);
                    } else {
                        mNavigationButton = inflater.inflate(R.layout.tickeos_button_proceed_with_paypal_logo_left, mButtonContainer, false);
                    }
                    mButtonContainer.addView(mNavigationButton);
                }
            }
        } else {
            mNavigationButton = inflater.inflate(R.layout.tickeos_button_navigation, mButtonContainer, true).findViewById(R.id.btn_navigation);
        }
        // Text, click handling and enabled state are applied to whichever view was just chosen.
        updateButton(buyButton);
        updateButtonState();
        // With inline consent the consent view is shown and updated only while a price response is
        // stored.
        if (BackendManager.getActiveBackend().hasFeatureShowCustomerConsentInline()) {
            CartPriceResponse cartPriceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
            if (cartPriceResponse != null) {
                mCustomerConsentView.setVisibility(View.VISIBLE);
                mCustomerConsentView.updateCustomerConsent(mActivity, cartPriceResponse);
            } else {
                mCustomerConsentView.setVisibility(View.GONE);
            }
        }
    }

    private void setHeadline() {
        // The shopping cart feature chooses the cart headline, otherwise the summary headline is
        // used.
        String headline = BackendManager.getActiveBackend().hasFeatureShoppingCart() ? getString(R.string.headline_cart) :
                getString(R.string.headline_summary);
        getNavigationController().setHeadline(headline);
    }

    /**
     * Cart level errors are set before summary level errors. When a cart is present its summary is
     * expected to be present as well.
     */
    private void showCartErrors(CartPriceResponse response) {
        if (response == null) {
            return;
        }
        Cart cart = response.getCart();
        if (cart != null && mFieldHandler != null) {
            if (cart.hasErrors()) {
                mFieldHandler.setErrors(cart.getErrors());
            }
            if (cart.getSummary().hasErrors()) {
                mFieldHandler.setErrors(cart.getSummary().getErrors());
            }
        }
    }

    /**
     * Copies the intent so the one held by the library is not modified, and adds the active
     * backend key. Returns false for a missing intent or when no activity can handle it, in which
     * case the exception is only logged.
     */
    private boolean startProductListActivity(Intent productListIntent) {
        if (productListIntent == null) {
            return false;
        }

        Intent intent = new Intent(productListIntent);
        intent.putExtra(TickeosLibrary.EXTRA_BACKEND, BackendManager.getActiveBackend().getKey());

        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogCat.stackTrace(TAG, e);
        }
        return false;
    }

    /**
     * Only Button views get text, because the payment logo layouts may use other views. The
     * content description is set for every view so screen readers still announce the action.
     */
    private void updateButton(final BuyButtonParameters buyButton) {
        mNavigationButton.setVisibility(View.VISIBLE);
        if (mNavigationButton instanceof Button) {
            Button button = (Button) mNavigationButton;
            button.setText(buyButton.getButtonText());
        }
        mNavigationButton.setContentDescription(buyButton.getButtonText());
        mNavigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // report to the tracker
                Tracking.getTracker().trackButtonEvent(buyButton.getButtonIdent());
                // clear any focus of EditTexts, so any onFocusChangeListeners are run
                View currentFocus = getActivity().getCurrentFocus();
                if (currentFocus != null) {
                    currentFocus.clearFocus();
                }
                buyProducts();
            }
        });
    }

    /**
     * The button is enabled only when a request body, a response without errors at the response,
     * cart and summary level, a chosen payment and at least one cart product all exist. Any
     * missing piece disables it.
     */
    private void updateButtonState() {
        CartPriceRequestBody requestBody = getCartContextProvider().getCartContext().getCartPriceRequestBody();
        CartPriceResponse response = getCartContextProvider().getCartContext().getCartPriceResponse();
        Payment payment = getCartContextProvider().getCartContext().getPayment();

        if (requestBody != null
                && response != null
                && !response.hasErrors()
                && response.getCart() != null
                && !response.getCart().hasErrors()
                && response.getCart().getSummary() != null
                && !response.getCart().getSummary().hasErrors()
                && payment != null
                && response.getCart().hasProducts()) {
            setButtonEnabled(true);
        } else {
            setButtonEnabled(false);
        }
    }

    /**
     * Because && binds tighter than ||, the logged-in branch is taken for (AUTHORIZATION or
     * USER_PASSWORD without a confirmed purchase) or for AUTHORIZATION with a token that is not
     * long lasting. Example: USER_PASSWORD with a confirmed purchase takes the else branch. That
     * branch derives the text from the payment, or falls back to the buy text without a price when
     * no payment is chosen.
     */
    private void updateBuyButtonText() {
        BuyButtonParameters buyButton = new BuyButtonParameters();
        Payment cartPayment = getCartContextProvider().getCartContext().getPayment();
        MobileShopAuthType authType = MobileShopSession.getAuthType(getActivity());
        if ((authType == MobileShopAuthType.AUTHORIZATION || authType == MobileShopAuthType.USER_PASSWORD)
                && !MobileShopSession.hasUserConfirmedPurchase(getContext())
                || (authType == MobileShopAuthType.AUTHORIZATION && !JWTHelper.isJWTLongLasting(getContext()))) {
            if (getCartContextProvider().getCartContext().getCartPriceResponse() != null && getGlobalCartContext() != null) {
                buyButton.invokeLoggedIn(getActivity(), getCartContextProvider().getCartContext().getCartPriceResponse().getCart()
                        .getTotalPrice(), getGlobalCartContext().hasOnlyCredits());
            } else {
                LogCat.e(TAG, "CartPriceResponse or globalCartContext are null");
            }
        } else {
            if (cartPayment != null) {
                buyButton.invokeUnregistered(cartPayment, getActivity(), getCartContextProvider(), getGlobalCartContext());
            } else {
                buyButton.setButtonText(getString(R.string.button_buy_without_price));
            }
        }
        setButtonText(buyButton);
    }

    /**
     * Returns true when the superclass already handled an auth change. Otherwise, when the session
     * auth type differs from the one stored with the last response, the payment is cleared and the
     * cart is repriced under the new type. This method then still returns false.
     */
    @Override
    protected boolean checkAuthChanged() {
        if (super.checkAuthChanged()) {
            return true;
        }

        if (MobileShopSession.getAuthType(getContext()) != getCartContextProvider().getCartContext().getAuthType()) {
            setPayment(null);
            executeCartPriceRequest();
        }
        return false;
    }

    /**
     * Called from onResume. Unlike the same check inside executeCartPriceRequest, the cart is
     * repriced here only after the user confirms the dialog.
     */
    public void containsOldProductsCheck() {
        CartPriceRequestBody cartPriceRequestBody = getCartContextProvider().getCartContext().getCartPriceRequestBody();
        int removed = cartPriceRequestBody.checkAndRemoveForgottenProducts();
        if (removed > 0) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.dialog_cart_product_was_removed_title)
                    .setMessage(getContext().getResources().getString(R.string.dialog_cart_product_was_removed))
                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            refreshCart();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result is replaced with an empty intent so extras can be attached, but the card
        // scanner result handler receives the original data, which may be null.
        Intent originalData = data;
        if (data == null) {
            data = new Intent();
        }

        // Results that arrive while the fragment is not resumed are stored and replayed from
        // onResume.
        if (!isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case REQUEST_MOBILEPAY_PAYMENT:
            case REQUEST_GOOGLE_PAY:
                // On success the full buy request, cart included, is put into an extras bundle
                // before the superclass handles the result.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = new Bundle();
                    BuyRequestBody request = createBuyRequestBody(true);
                    putBuyData(request, extras);
                    data.putExtra(BaseFragment.EXTRA_EXTRAS, extras);
                }
                super.onActivityResult(requestCode, resultCode, data);
                break;
            case REQUEST_CARDIO:
                if (mFieldHandler != null) {
                    CardIoAccessor.handleResult(originalData, mFieldHandler);
                } else {
                    LogCat.e(TAG, "onActivityResult: cardio: fieldhandler == null");
                }
                break;
            case REQUEST_PERMISSION_SETTINGS:
                // Returning from the settings screen checks the camera permission again and starts
                // the scanner only if it is granted now.
                if (CardIoAccessor.requiredPermissionsGranted(this, REQUEST_PERMISSION_CAMERA_CARDIO, false)) {
                    CardIoAccessor.startCardIo(this, REQUEST_CARDIO);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onAttach(Context activity) {
        // Registered before super.onAttach and removed again in onDetach, so downloads during this
        // fragment's life reach onResourceDownloaded.
        TickeosLibraryInternal.addResourceDownloadListener(this);

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper receives the fragment manager and cart context provider and is used by
        // onErrorOccurred.
        mProductNotFoundHelper = new ProductNotFoundHelper(getContext(), getEosFragmentManager(), getCartContextProvider());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both menus are always inflated; onPrepareOptionsMenu decides which items are visible.
        inflater.inflate(R.menu.summary, menu);
        inflater.inflate(R.menu.cardio, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.fragment_summary, container, false);

        mScrollView = (ScrollView) v.findViewById(R.id.main_scroll_view);
        mButtonContainer = (ViewGroup) v.findViewById(R.id.navigation_button_container);

        // Assigns the inherited progress views that updateProgressBar uses.
        mProgressbarHorizontal = (RelativeLayout) v.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) v.findViewById(R.id.progressbar_text);
        mCustomerConsentView = (CustomerConsentView) v.findViewById(R.id.customer_consent_view);
        // Saved values are restored only when no in-memory snapshot exists, such as the one onStop
        // keeps when the fragment instance survives.
        if (savedInstanceState != null && mCustomerFieldJson == null) {
            if (savedInstanceState.containsKey(JSONFIELDS)) {
                String jsonFieldsString = savedInstanceState.getString(JSONFIELDS);
                mCustomerFieldJson = (JsonObject) new JsonParser().parse(jsonFieldsString);
            }
        }

        // Prefill runs after the restore and replaces mCustomerFieldJson when its conditions hold.
        // Only then are the views built and filled, followed by the payment choice and any stored
        // cart errors.
        prefillPersonalData();
        invalidateAndReloadUserChangeOnLayoutBlocks(mCustomerFieldJson);
        Payment cartPayment = getCartContextProvider().getCartContext().getPayment();
        fillPaymentChoice(cartPayment);
        showCartErrors(getCartContextProvider().getCartContext().getCartPriceResponse());
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the touch block in case a request still running set it, so the window does not
        // stay untouchable.
        WindowFlagManagerUtil.clearWindowFlagsNotTouchable(getActivity());
        TickeosLibraryInternal.removeResourceDownloadListener(this);
    }

    @Override
    public void onDrawableLoaded(String url, Drawable drawable) {
        // Refills the payment choice for every loaded drawable, whatever its url.
        fillPaymentChoice(getCartContextProvider().getCartContext().getPayment());
    }

    @Override
    public void onErrorOccurred(HttpResponseStatus status) {
        // Missing-product statuses are handled by the helper. Every other status shows an error
        // dialog and sends the message to tracking.
        if (!mProductNotFoundHelper.handleResponseStatus(status)) {
            CustomErrorDialog.build(getActivity(), status).show();
            Tracking.getTracker().trackErrorEvent("global", CustomErrorDialog.getMessage(getActivity(), status, null).toString());
        }
    }

    @Override
    public void onFieldValueChanged(LayoutFieldView changedFieldView) {
        if (mIsInflating) {
            return;
        }

        String fieldType = changedFieldView.getModel().getType();
        String fieldName = changedFieldView.getModel().getName();

        // Only product and voucher fields, or a fixed field named "voucher", trigger repricing.
        // Example: editing a text field of type "text" sends no request.
        if ("product".equals(fieldType) || "voucher".equals(fieldType)) {
            executeCartPriceRequest();
        } else if ("fixed".equals(fieldType) && "voucher".equals(fieldName)) {
            executeCartPriceRequest();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // clear any focus of EditTexts, so any onFocusChangeListeners are run
        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            currentFocus.clearFocus();
        }

        int itemId = item.getItemId();

        Backend backend = BackendManager.getActiveBackend();

        // returning to the previous screen
        if (itemId == R.id.action_cart_add) {
            // report the user's intent to the tracker
            Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_summary_button_card_add));
            Intent productListIntent = TickeosLibraryInternal.getProductListIntent();

            // Finds the product with the largest lastUpdatedInCart and uses its origin. On ties
            // the earlier product wins because the comparison is strict. An empty cart keeps
            // "direct".
            long lastActivatedInCart = 0;
            String lastOrigin = "direct";
            List<CartProduct> productList = getCartContextProvider().getCartContext().getCartPriceRequestBody().getCart().getProducts();
            for (CartProduct product : productList) {
                if (product.getLastUpdatedInCart() > lastActivatedInCart) {
                    lastActivatedInCart = product.getLastUpdatedInCart();
                    lastOrigin = product.getOrigin();
                }
            }
            // With a product list intent both cases open it and the boolean it returns is ignored.
            // Without one, timetable origin finishes the activity while any other origin goes to
            // the root screen.
            switch (lastOrigin) {
                case "timetable":
                    if (productListIntent != null) {
                        startProductListActivity(productListIntent);
                        return true;
                    } else {
                        getActivity().finish();
                        return true;
                    }

                default:
                    if (productListIntent != null) {
                        startProductListActivity(productListIntent);
                        return true;
                    } else {
                        goToRootScreen(backend);
                        return true;
                    }
            }
        } else if (itemId == R.id.action_cart_clear) {
            // report the user's intent to the tracker
            Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_summary_button_card_clear));

            // Confirming copies each product's price and currency from the response so the removal
            // tracking events carry them, which needs a stored response. The transaction keys of
            // request and response are then cleared, products and vouchers removed, and the empty
            // cart repriced.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_cart_clear_title).setMessage(R.string.dialog_cart_clear).setPositiveButton(R.string.dialog_set,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CartPriceRequestBody cartPriceRequestBody = getCartContextProvider().getCartContext().getCartPriceRequestBody();
                            CartPriceResponse cartPriceResponse = getCartContextProvider().getCartContext().getCartPriceResponse();
                            for (CartProduct cartProduct : cartPriceRequestBody.getCart().getProducts()) {
                                CartProduct cartPriceResponseProduct = cartPriceResponse.getCart().getProduct(cartProduct.getGuid());
                                if (cartPriceResponseProduct != null) {
                                    cartProduct.setPrice(cartPriceResponseProduct.getPrice());
                                    cartProduct.setCurrency(cartPriceResponseProduct.getCurrency());
                                }
                                if (getContext() != null) {
                                    Tracking.getTracker().trackCartEvent(getString(R.string.tickeos_tracking_remove_product_from_cart),
                                            TrackingProduct.getTrackingProduct(cartProduct, getContext()));
                                }
                            }
                            cartPriceRequestBody.setTransactionKey(null);
                            cartPriceResponse.setTransactionKey(null);
                            cartPriceRequestBody.getCart().clearProducts();
                            cartPriceRequestBody.getCart().removeAllVouchers();
                            cartPriceResponse.getCart().removeAllVouchers();
                            executeCartPriceRequest();
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        } else if (itemId == R.id.action_cardio) {
            // When the permission is missing, scanning starts later from
            // onRequestPermissionsResult or after the settings screen returns.
            if (CardIoAccessor.requiredPermissionsGranted(this, REQUEST_PERMISSION_CAMERA_CARDIO, true)) {
                CardIoAccessor.startCardIo(this, REQUEST_CARDIO);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // show/hide the button for returning to the timetable/product list depending on the backend feature "shopping cart"
        Backend backend = BackendManager.getActiveBackend();
        boolean backendHasShoppingCart = backend.hasFeatureShoppingCart();

        Intent productListIntent = TickeosLibraryInternal.getProductListIntent();
        boolean dashboardAvailable = backend.hasFeatureDashboard();
        boolean productListAvailable = backend.hasFeatureProductList();
        MenuItem cartAddMenuItem = menu.findItem(R.id.action_cart_add);
        boolean destinationForAddCartAvailable = (productListIntent != null || dashboardAvailable || productListAvailable);
        // "Add to cart" needs the shopping cart feature and some destination: the library's
        // product list intent, the dashboard or the product list.
        cartAddMenuItem.setVisible(backendHasShoppingCart && destinationForAddCartAvailable);

        // the "clear shopping cart" option is shown whenever the backend has the shopping cart feature
        menu.findItem(R.id.action_cart_clear).setVisible(backendHasShoppingCart);

        // the "scan credit card" button is *only* displayed if *all* of the following conditions are fulfilled:
        // - the card.io library is available
        // - CardIoAccessor.isActivated is true
        // - the currently active backend has the card.io feature flag active
        // - the currently displayed checkout fragment has a credit card input field
        MenuItem cardIOItem = menu.findItem(R.id.action_cardio);
        // The lookup is null-checked before the item's visibility is set.
        if (cardIOItem != null) {
            cardIOItem.setVisible(LibraryCheck.isEnabled("io.card.payment.CardIOActivity") && CardIoAccessor.isActivated()
                    && backend.hasFeatureCardIo() && mIsCreditCard);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first permission of the camera request is checked. Denial shows a rationale
        // dialog that can open settings, whose return arrives in onActivityResult with
        // REQUEST_PERMISSION_SETTINGS.
        if (requestCode == REQUEST_PERMISSION_CAMERA_CARDIO && permissions.length > 0 && Manifest.permission.CAMERA.equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CardIoAccessor.startCardIo(this, REQUEST_CARDIO);
            } else {
                CardIoAccessor.showPermissionRationaleDialog(getActivity(), REQUEST_PERMISSION_SETTINGS);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResourceDownloaded(Resource resource, File file) {
        Payment payment = getCartContextProvider().getCartContext().getPayment();
        // Only the logo download of the chosen payment triggers a refill of the payment fields.
        if (payment != null && resource.getIdentifier().equals(payment.getLogoResourceIdentifier())) {
            fillPaymentChoice(payment);
        }
    }

    @Override
    public void onResourceDownloadFinished(boolean everythingCompleted) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Deferred results are replayed before the forgotten-products check, so their handling
        // sees the cart before any product is removed.
        replayDeferredActivityResults();

        containsOldProductsCheck();

        Tracking.getTracker().trackPageEvent((Activity) getContext(), getString(R.string.tickeos_tracking_view_summary));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Values are read with validation allowed, kept in memory and also serialised as a JSON
        // string into the bundle.
        mCustomerFieldJson = getJsonValues(true);
        outState.putString(JSONFIELDS, GsonUtils.getGson().toJson(mCustomerFieldJson));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is added here and removed in onStop, so drawable callbacks arrive only
        // between start and stop.
        UrlDrawableCache.getDefault().addListener(this);

        showErrors();
    }

    @Override
    public void onStop() {
        // Dropping the errors makes showErrors display them once. The field values are snapshot
        // for the next view creation.
        mValidationErrors = null;
        mCustomerFieldJson = getJsonValues(true);
        UrlDrawableCache.getDefault().removeListener(this);
        super.onStop();
    }

    /**
     * Public entry point that reprices the current cart.
     */
    public void refreshCart() {
        executeCartPriceRequest();
    }

    /**
     * Re-enables the buy button and keeps the errors until the next showErrors call.
     */
    public void setErrors(ArrayList<ValidationError> errors) {
        setButtonEnabled(true);
        mValidationErrors = errors;
    }

    /**
     * Stores the payment in the cart context and reflects it in the fields. The buy button text is
     * not recomputed here; that happens in setupNavigation.
     */
    public void setPayment(Payment payment) {
        getCartContextProvider().getCartContext().setPayment(payment);
        fillPaymentChoice(payment);
    }

    /**
     * Runs after each successful price response. It hides the navigation controller and rebuilds
     * the headline and buy button.
     */
    @Override
    protected void setupNavigation() {
        getNavigationController().hide();
        setHeadline();
        updateBuyButtonText();
    }

    public void showErrors() {
        // Needs both stored errors and a field handler; the scroll view then moves to the first
        // faulty field.
        if (mValidationErrors != null && mFieldHandler != null) {
            mFieldHandler.setErrors(mValidationErrors);
            EosViewUtils.scrollToErrorField(mFieldHandler, mScrollView);
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    protected String getInlineMessageType() {
        return "inline_cart";
    }
}
