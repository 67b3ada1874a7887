/*
 * Shows a form of layout fields for an external (relation) product and sends the entered values to
 * a backend relation request. On the reply it either hands the resolved product back to the caller
 * or opens a ProductFragment for it. The arguments choose where the product comes from: a product
 * identifier loaded from the database (answered in onProductLoaded), a relation identifier, a
 * parcelled product, or a rebuy ticket action. Every field edit is copied into mCartProduct. That
 * copy, the guid and a time-limited copy of the relation product are saved with the instance state
 * and restored in onCreate and onCreateView. The proceed button runs the local checks first when a
 * product or cart state exists, and favorites are added or updated from the options menu.
 */
package de.rendavia.mticket.buyticket.product;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.dashboard.GetProductByIdentifierDbTask;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.HapticFeedbackHandler;
import de.rendavia.mticket.helper.ProductNotFoundHelper;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.BaseRelationProduct;
import de.rendavia.mticket.model.product.ExternalProductCache;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.PresentableProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.ProductRelationRequestBody;
import de.rendavia.mticket.model.ticket.action.TicketActionExternal;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.RequestResultSuccessCallback;
import de.rendavia.mticket.request.product.ProductRelationRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.view.FieldIdentifier;
import de.rendavia.mticket.view.LayoutBlockManager;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.ProductFieldHandler;
import de.tickeos.mobile.android.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * One instance receives field changes, button clicks, the relation request result, the database
 * load result and favorite save results, so all of them work on the same mutable fields below.
 */
public class ExternalProductFragment extends BaseCartFragment implements LayoutFieldView.OnFieldValueChangedListener,
        View.OnClickListener, RequestResultSuccessCallback<BaseRelationProduct>,
        GetProductByIdentifierDbTask.GetPoductByIdentifierCallback, FavoriteSavedCallback {

    /**
     * Log activity tag.
     */
    public static final String TAG = "ExternalProductFragment";

    /**
     * Request code to identify that we want for a external product (relation)
     * extracted from a product layout block.
     */
    static final int REQUEST_EXTERNAL_ENDPOINT = 10413;

    /**
     * Key used three ways: as the Intent extra in the result sent back, as the argument handed to
     * a new ProductFragment, and as an argument read back in readArguments.
     */
    static final String EXTERNAL_BASE_PRODUCT = "EXTERNAL_BASE_PRODUCT";

    /**
     * Key for identifier of external endpoint.
     */
    public static final String ARG_EXTERNAL_IDENTIFIER = ExternalProductFragment.class.getName() + ".EXTERNAL_IDENTIFIER";

    /**
     * Favorite to load into the fields.
     */
    public static final String ARG_FAVORITE = ExternalProductFragment.class.getName() + ".FAVORITE";

    /**
     * Saved-state key for an ExternalProductCache, written by onSaveInstanceState only when a
     * relation product is known and read by restoreExternalProductCache.
     */
    private static final String KEY_EXTERNAL_PRODUCT_CACHE = ExternalProductFragment.class.getName() + ".EXTERNAL_PRODUCT_CACHE";

    /**
     * The Button for proceeding with the relation product.
     */
    private Button mBtnProceed;

    /**
     * Container of all fields.
     */
    private ViewGroup mBlockContainer;

    /**
     * Identifier of the relation product.
     */
    private ExternalProductIdentifier mExternalProductIdentifier;

    /**
     * ProductFieldHandler of all fields.
     */
    private ProductFieldHandler mFieldHandler;

    /**
     * Scroll view holding all fields.
     */
    private ScrollView mScrollView;

    /**
     * Validation errors passed in through setErrors and applied to the field handler by
     * updateErrors; they are kept until onDestroyView, so errors that arrive before the fields
     * exist are applied later by updateView.
     */
    private List<ValidationError> mErrors;

    /**
     * Is opened for result at this fragment.
     */
    private boolean mOpenedForResult;

    /**
     * Data of the selected product.
     */
    private BaseProduct mProduct;

    /**
     * LayoutBlockManager handles the blocks and fields of the current product.
     */
    private LayoutBlockManager mLayoutBlockManager;

    /**
     * CartProduct object to get unchanged field values.
     */
    private CartProduct mCartProduct;

    /**
     * Shows that there where local changes by fragment.
     */
    private boolean mLocalChanges = false;

    /**
     * Used to identify restored cart products.
     */
    private String mGuid;

    /**
     * Shows if the fields already were created and ready for use.
     */
    private boolean mFieldViewsCreated = false;

    /**
     * Shows that we try to restore a state.
     */
    private boolean mRestoringSavedValues = false;

    /**
     * Helper class to show dialogs for all tickets not found cases.
     */
    private ProductNotFoundHelper mProductNotFoundHelper;

    /**
     * The relation product.
     */
    private BaseRelationProduct mRelationProduct;

    /**
     * App-login status. Set when the login in app context was accepted.
     */
    private boolean mAcceptedLogin = false;

    /**
     * MobileShopAuthType fpr getting info if the user has a session or not.
     */
    private MobileShopAuthType mLastAuthType;

    /**
     * Client-side data provided for product via origin parameter.
     */
    private String mOrigin;

    /**
     * View shown when no product is available.
     */
    private View mEmptyView;
    /**
     * Navigation button group, hidden by updateButtons when there is no product or the product is
     * unsaleable.
     */
    private View mGrpButtons;

    /**
     * If set the fragment has opened for rebuy function.
     */
    private TicketActionExternal mTicketAction = null;

    /**
     * If a product will be added to a favorite and the product view should then be closed.
     */
    private boolean mAddToFavoriteAndClose;

    /**
     * Used to load a dedicated favorite.
     */
    private BaseFavorite mFavorite;

    /**
     * Task to load a product from the database by its identifier.
     */
    private AsyncTask<?, ?, ?> mGetPoductByIdentifierDbTask;

    /**
     * Constructor used when the framework recreates the fragment; mOpenedForResult stays false.
     */
    public ExternalProductFragment() {

    }

    /**
     * Opened for result: when the arguments carry a relation identifier, readArguments sends the
     * relation request at once and the reply is delivered back to the caller.
     */
    ExternalProductFragment(Bundle args) {
        this.mOpenedForResult = true;
        setArguments(args);
    }

    /**
     * Lets the caller choose between returning a result and opening a ProductFragment once the
     * relation product resolves.
     */
    ExternalProductFragment(Bundle args, boolean openedForResult) {
        this.mOpenedForResult = openedForResult;
        setArguments(args);
    }

    /**
     * Serializes the cart product to a Gson tree and lets the handler fill matching fields.
     * mRestoringSavedValues is set for the duration so that onFieldValueChanged ignores the change
     * events raised by the filling; otherwise those events would mark local changes and overwrite
     * mCartProduct halfway through. Does nothing before inflateLayoutBlocks has created a handler.
     */
    private void fillFields(CartProduct cartProduct) {
        if (cartProduct != null && mFieldHandler != null) {
            mRestoringSavedValues = true;
            JsonObject cartProductJson = (JsonObject) GsonUtils.getGson().toJsonTree(cartProduct);
            mFieldHandler.fillFields(cartProductJson);
            mRestoringSavedValues = false;
        }
    }

    /**
     * Generates a random GUID.
     *
     * @return the GUID.
     */
    private String generateGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Takes the product source from the first matching key in this order: product identifier,
     * relation product, parcelled base product, cart product for rebuy. Only one branch runs, and
     * each other case only logs.
     */
    private void readArguments(Bundle savedInstanceState, Bundle args) {
        if (args != null) {
            if (args.containsKey("origin")) {
                mOrigin = args.getString("origin");
            }

            if (args.containsKey(ProductFragment.ARG_PRODUCT_IDENTIFIER)) {
                String productIdentifierString = args.getString(ProductFragment.ARG_PRODUCT_IDENTIFIER);
                ProductIdentifier productIdentifier = GsonUtils.getGson().fromJson(productIdentifierString, ProductIdentifier.class);
                // Asynchronous; the product arrives later in onProductLoaded.
                loadProductFromDatabase(productIdentifier);
            } else if (args.containsKey(TickeosLibrary.DATA_RELATION_PRODUCT)) {
                mExternalProductIdentifier = args.getParcelable(TickeosLibrary.DATA_RELATION_PRODUCT);
                // When not opened for result, the request is deferred until the proceed button is
                // pressed.
                if (mOpenedForResult) {
                    requestExternalProduct(mExternalProductIdentifier, null);
                }
            } else if (args.getParcelable(EXTERNAL_BASE_PRODUCT) != null) {
                mProduct = args.getParcelable(EXTERNAL_BASE_PRODUCT);
            } else if (args.getParcelable(ProductFragment.ARG_CART_PRODUCT) != null) {
                setProductByRebuy(args, savedInstanceState);
            } else {
                LogCat.e(TAG, "ExternalProductFragment needs an Argument with key \"product_identifier\" which has a productIdentifier or or an Argument with the key \"de.rendavia.mticket.TickeosLibrary.PRODUCT\" which has a TickeosLibraryProduct object");
            }
            // Fallback identifier, used only when no relation product parcel supplied one.
            if (mExternalProductIdentifier == null && args.containsKey(ARG_EXTERNAL_IDENTIFIER)) {
                mExternalProductIdentifier = GsonUtils.getGson().fromJson(
                        args.getString(ARG_EXTERNAL_IDENTIFIER), ExternalProductIdentifier.class);
            }

            // Load a product from favorite.
            mFavorite = args.getParcelable(ARG_FAVORITE);
            // A favorite fills the fields only on a fresh start; after recreation the cart product
            // restored in onCreate takes precedence.
            if (null != mFavorite && null == savedInstanceState) {
                mCartProduct = mFavorite.getCartProduct();
            }

            // Runs after setProductByRebuy, which clears mGuid, so a rebuy gets a new random guid
            // on a fresh start or the saved guid after recreation.
            setGuid(savedInstanceState);
        } else {
            LogCat.e(TAG, "ExternalProductFragment needs an Argument with key \"product_identifier\" which has a productIdentifier or or an Argument with the key \"de.rendavia.mticket.TickeosLibrary.PRODUCT\" which has a TickeosLibraryProduct object");
        }
    }

    /**
     * Collects the field values into a JsonObject, with validation and layout blocks controlled by
     * the two flags, and maps them onto a CartProduct. It then stamps the guid, the anonymous flag
     * of mProduct and the origin if one was given. Returns null while no field handler exists.
     */
    private CartProduct getCartProduct(boolean validate, boolean withLayoutBlocks) {
        if (mFieldHandler != null) {
            JsonObject fieldObject = new JsonObject();
            mFieldHandler.putFieldValues(fieldObject, validate, withLayoutBlocks);

            CartProduct cartProduct = GsonUtils.getGson().fromJson(fieldObject, CartProduct.class);
            cartProduct.setGuid(mGuid);
            cartProduct.setPurchaseableAnonymous(mProduct.isAnonymous());
            if (mOrigin != null) {
                cartProduct.setOrigin(mOrigin);
            }
            return cartProduct;
        }
        return null;
    }

    /**
     * Success path of requestExternalProduct. With a resolved product, the for-result mode puts
     * the product and origin into an Intent, delivers RESULT_OK and pops this fragment. Otherwise
     * it passes the same two values as arguments to a new ProductFragment. Any cart values are
     * then written back into the fields.
     */
    private void handleExternalProductResponse(BaseRelationProduct baseProduct) {
        setLoadingState(false, "");
        mEmptyView.setVisibility(View.GONE);
        mRelationProduct = baseProduct;
        mProduct = mRelationProduct.getProduct();

        if (mProduct != null) {
            if (mOpenedForResult) {
                Intent data = new Intent();
                data.putExtra(EXTERNAL_BASE_PRODUCT, mProduct);
                data.putExtra("origin", mOrigin);
                deliverResult(Activity.RESULT_OK, data);
                getEosFragmentManager().popBackStack();
            } else {
                Bundle args = new Bundle();
                args.putString("origin", mOrigin);
                args.putParcelable(EXTERNAL_BASE_PRODUCT, mProduct);
                Fragment baseProductFragment = new ProductFragment();
                baseProductFragment.setArguments(args);
                if (mActivity != null) {
                    mActivity.getEosFragmentManager().performFragmentTransaction(baseProductFragment, "ProductFragment");
                }
            }
        }

        // The field handler may be rebuilt in between, so stored values are refilled here.
        if (mCartProduct != null) {
            fillFields(mCartProduct);
        }

        // update buttons!
        if (mActivity != null) {
            //Force Button Reinitialisation
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Handles only successful results: code 31 marks the login as accepted in this fragment and in
     * the global cart context; code 30 stores a non-empty returned username in the session and
     * then reruns the local checks.
     */
    private void handleResultOk(int requestCode, Intent data) {
        if (requestCode == 31) {
            mAcceptedLogin = true;
            getGlobalCartContext().setLoginAccepted(mAcceptedLogin);
        } else if (requestCode == 30) {
            if (null != data && null != data.getExtras()) {
                String username = data.getExtras().getString(CustomerDataFragment.ARG_USERNAME);
                if (username != null && username.length() > 0) {
                    MobileShopSession.updateUsername(getActivity(), username);
                }
            }
            preValidateProduct();
        }
    }

    /**
     * Each call discards the container's views and replaces both the block manager and the field
     * handler, so earlier field values are lost unless fillFields runs afterwards. Setting
     * mFieldViewsCreated turns on change tracking in onFieldValueChanged.
     */
    private void inflateLayoutBlocks(PresentableProduct product) {
        mBlockContainer.removeAllViews();
        mLayoutBlockManager = new LayoutBlockManager(this, mBlockContainer, false);
        mLayoutBlockManager.addBlocks(product.getLayoutBlocks());
        mFieldHandler = new ProductFieldHandler(getActivity(), mLayoutBlockManager.getBlocks(), product, this);
        mFieldViewsCreated = true;
    }

    /**
     * Cancels a pending load so only the latest identifier can reach onProductLoaded. When the
     * fragment is not attached, no task starts and onProductLoaded is not called.
     */
    private void loadProductFromDatabase(ProductIdentifier productIdentifier) {
        if (null != mGetPoductByIdentifierDbTask) {
            mGetPoductByIdentifierDbTask.cancel(true);
        }
        if (getContext() != null) {
            mGetPoductByIdentifierDbTask = new GetProductByIdentifierDbTask(this, getContext().getApplicationContext(), productIdentifier).execute();
        }
    }

    /**
     * Stops and clears the loading state when no handler exists, or when there is no saleable
     * product and also no rebuy action; a rebuy may go on without a loaded product. Local field
     * errors give haptic feedback and scroll to the first error instead of sending a request.
     */
    private void preValidateProduct() {
        if (null == mFieldHandler || ((mProduct == null || mProduct.isUnsaleable()) && null == mTicketAction)) {
            LogCat.e(TAG, "preValidateProduct: not initialized == true");
            setLoadingState(false, "");
            return;
        }

        if (mFieldHandler.hasLocalErrors(true)) {
            HapticFeedbackHandler.performErrorFeedback(getView());
            EosViewUtils.scrollToErrorField(mFieldHandler, mScrollView);
        } else {
            validateProduct();
        }
    }

    /**
     * Binds the product layout with its quick-checkout area hidden and the proceed button
     * relabelled. Lookups are skipped in the layout editor preview, where the fields stay null.
     */
    private View recreateView(@NonNull LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_product, container, false);
        if (!view.isInEditMode()) {
            mScrollView = view.findViewById(R.id.tickeos_product_parent_view);
            mBlockContainer = view.findViewById(R.id.tickeos_product_inflation_area);
            mGrpButtons = view.findViewById(R.id.grp_navigation);
            mBtnProceed = view.findViewById(R.id.btn_continue);
            View quickCheckoutGroup = view.findViewById(R.id.eos_quickcheckout_container);
            quickCheckoutGroup.setVisibility(View.GONE);
            mBtnProceed.setText(R.string.button_proceed_relation_product);
            mBtnProceed.setOnClickListener(this);
            mEmptyView = view.findViewById(R.id.empty);

            // Progress views driven by setLoadingState through updateProgressBar.
            mProgressbarHorizontal = view.findViewById(R.id.progressbar_horizontal);
            mProgressbarText = view.findViewById(R.id.progressbar_text);
        }
        return view;
    }

    /**
     * Builds the relation request from the identifier and, when given, the current field values as
     * layout blocks. It shows the loading state and executes the request.
     */
    private void requestExternalProduct(ExternalProductIdentifier externalProductIdentifier, JsonObject fieldValues) {
        ProductRelationRequestBody productRelationRequestBody = new ProductRelationRequestBody(externalProductIdentifier);
        if (fieldValues != null) {
            productRelationRequestBody.setLayoutBlocks(fieldValues);
        }
        ProductRelationRequest productRelationRequest = new ProductRelationRequest(mActivity, productRelationRequestBody);
        setLoadingState(true, getString(R.string.progress_product_load));
        new RequestHandler<BaseRelationProduct>(null, this, this) {

            // Forwards the result to the success callback, which is this fragment's onResult and
            // from there handleExternalProductResponse.
            @Override
            protected void handleResponse(BaseRelationProduct result) {
                mRequestResultSuccessCallback.onResult(result);
            }
        }.execute(productRelationRequest);
    }

    /**
     * Reuses a saved relation product only when its guid matches the current guid and it is
     * younger than ProductFragment.PRODUCT_CACHE_TIME. A cache created at time t and restored
     * exactly at t plus the cache time fails the strict greater-than test and is dropped. Runs in
     * onCreateView, after onCreate has set mGuid.
     */
    private void restoreExternalProductCache(Bundle savedInstanceState) {
        if (savedInstanceState != null
                && savedInstanceState.containsKey(KEY_EXTERNAL_PRODUCT_CACHE)) {
            ExternalProductCache externalProductCache = savedInstanceState.getParcelable(KEY_EXTERNAL_PRODUCT_CACHE);
            // cache is valid for ten minutes
            if (externalProductCache != null
                    && mGuid.equals(externalProductCache.getGuid())
                    && externalProductCache.getCreatedAt().getTime() + ProductFragment.PRODUCT_CACHE_TIME > System.currentTimeMillis()) {
                mRelationProduct = externalProductCache.getExternalProduct();
                mProduct = mRelationProduct.getProduct();
            }
        }
    }

    /**
     * Builds the fields from mProduct when present and from the relation product otherwise, then
     * clears the restoring flag.
     */
    private void setFieldHandler() {
        if (mProduct != null) {
            inflateLayoutBlocks(mProduct);
        } else {
            inflateLayoutBlocks(mRelationProduct);
        }

        mRestoringSavedValues = false;
    }

    /**
     * Keeps an existing guid. On recreation it takes the saved guid so the cart product and the
     * relation cache keep their identity; on a fresh start it generates a random UUID.
     */
    private void setGuid(Bundle savedInstanceState) {
        if (mGuid == null) {
            if (savedInstanceState != null) {
                mGuid = savedInstanceState.getString(ProductFragment.ARG_CART_PRODUCT_GUID);
            } else {
                mGuid = generateGuid();
            }
        }
    }

    /**
     * One switch for disabling the inputs and showing the progress bar with its label.
     */
    private void setLoadingState(boolean isLoading, String progressbarLabel) {
        setViewsDisabledTemporary(isLoading);
        updateProgressBar(isLoading, progressbarLabel);
    }

    /**
     * Expects mCartProduct to be non-null, which updateView ensures before calling this. It writes
     * the origin into the cart product and refills the fields with it.
     */
    private void setOrigin() {
        if (mOrigin != null) {
            mCartProduct.setOrigin(mOrigin);
            fillFields(mCartProduct);
        }
    }

    /**
     * Takes the rebuy action only on a fresh start; after recreation the restored cart product is
     * used instead.
     */
    private void setProductByRebuy(Bundle args, Bundle savedInstanceState) {
        TicketActionExternal ticketAction = args.getParcelable(ProductFragment.ARG_TICKET_ACTION);

        if(null == savedInstanceState) {
            mTicketAction = ticketAction;
        }

        //Used to update guid.
        mGuid = null;
    }

    /**
     * Shows the proceed group only for a loaded, saleable product.
     */
    private void updateButtons(BaseProduct product) {
        if (product == null || product.isUnsaleable()) {
            mGrpButtons.setVisibility(View.GONE);
        } else {
            mGrpButtons.setVisibility(View.VISIBLE);
            mBtnProceed.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies stored errors only when both the errors and the handler exist; otherwise they wait
     * for the next call.
     */
    private void updateErrors() {
        if (mErrors != null && mFieldHandler != null) {
            mFieldHandler.setErrors(mErrors);
        }
    }

    /**
     * The order matters: build the fields, then fill cart values, then the origin, and last
     * restoreInstanceState, so saved per-field state wins over cart values. An empty CartProduct
     * is created when none exists, so setOrigin always has a target. Without a product only the
     * empty view shows, but the buttons, errors and proceed button are still updated.
     */
    private void updateView(Bundle savedInstanceState) {
        if(null != mProduct) {
            mEmptyView.setVisibility(View.GONE);

            setFieldHandler();

            if (mCartProduct == null) {
                mCartProduct = new CartProduct();
            } else {
                fillFields(mCartProduct);
            }

            setOrigin();
            mFieldHandler.restoreInstanceState(savedInstanceState);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }

        updateButtons(mProduct);
        updateErrors();

        mBtnProceed.setEnabled(true);
    }

    /**
     * Combines the loaded product's blocks, if any, with the ticket action's blocks and fills them
     * from the action's cart product. It runs once from onViewCreated before the database load
     * completes, with no product blocks, and again from onProductLoaded, each time rebuilding the
     * handler.
     */
    private void updateViewForRebuy(TicketActionExternal ticketAction) {
        mEmptyView.setVisibility(View.GONE);

        ArrayList<BaseLayoutBlock> layoutBlocks = new ArrayList<>();

        if(null != mProduct) {
            layoutBlocks.addAll(mProduct.getLayoutBlocks());
        }

        inflateLayoutBlocks(ticketAction, layoutBlocks);
        fillFields(ticketAction);
        mFieldHandler.restoreInstanceState(null);

        mBtnProceed.setEnabled(true);
    }

    /**
     * Sends the current values, unvalidated and without layout blocks, as a new relation request;
     * without an identifier it only clears the loading state.
     */
    private void validateProduct() {
        if (mExternalProductIdentifier != null) {
            JsonObject fieldValues = new JsonObject();
            mFieldHandler.putFieldValues(fieldValues, false, false);
            requestExternalProduct(mExternalProductIdentifier, fieldValues);
        } else {
            setLoadingState(false, "");
        }
    }

    /**
     * Permission requests raised while the fragment is not resumed wait for onResume, which calls
     * requestRequiredPermissionsNow.
     */
    @Override
    public void notifyFieldPermissionRequired(String permission) {
        super.notifyFieldPermissionRequired(permission);
        if (this.isResumed()) {
            requestRequiredPermissionsNow();
        }
    }

    /**
     * Results that arrive while the fragment is not resumed are stored with deferActivityResult,
     * and onResume calls replayDeferredActivityResults. The field handler receives every result
     * code, not only RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.isResumed()) {
            deferActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            handleResultOk(requestCode, data);
        }
        if (mFieldHandler != null) {
            mFieldHandler.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Read in onFavoriteSaved to pop this fragment once the save finishes, whether it succeeded or
     * failed.
     */
    @Override
    public void onAddToFavoriteAndClose() {
        mAddToFavoriteAndClose = true;
    }

    /**
     * Focus is cleared before values are read. When nothing is known yet (no cart product, no
     * resolved relation product and no rebuy action), the values go straight to the relation
     * request without local checks. Otherwise preValidateProduct runs the local checks first.
     */
    @Override
    public void onClick(View view) {
        if (getActivity() != null) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        }
        if (view.getId() == R.id.btn_continue) {
            if (mCartProduct == null && (mRelationProduct == null || mRelationProduct.getProduct() == null) && null == mTicketAction) {
                JsonObject fieldValues = new JsonObject();
                mFieldHandler.putFieldValues(fieldValues, false, false);
                requestExternalProduct(mExternalProductIdentifier, fieldValues);
            } else {
                preValidateProduct();
            }
        }
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * Turns the contact map into a JSON object and fills fields by their role; ignored while no
     * handler exists.
     */
    @Override
    protected void onContactDataReceived(HashMap<String, String> contactData) {
        JsonObject fieldValues = GsonUtils.getGson().toJsonTree(contactData).getAsJsonObject();
        if (mFieldHandler != null) {
            mFieldHandler.fillByRole(fieldValues);
        }
    }

    /**
     * Saved cart values and the local-changes flag are restored before readArguments, which is
     * what keeps a favorite from overwriting them. When setTicketAction already ran, readArguments
     * is skipped, so origin, favorite and guid are not read from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProductNotFoundHelper = new ProductNotFoundHelper(getContext(), getEosFragmentManager(), getCartContextProvider());

        Bundle arguments = getArguments();

        if (savedInstanceState != null) {
            mCartProduct = savedInstanceState.getParcelable(ProductFragment.KEY_CART_PRODUCT);
            mLocalChanges = savedInstanceState.getBoolean(ProductFragment.KEY_LOCAL_CHANGES);
        }

        if(null == mTicketAction) {
            readArguments(savedInstanceState, arguments);
        }

        // Copies the global login-accepted state, which handleResultOk may later set.
        mAcceptedLogin = getGlobalCartContext().isLoginAccepted();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The relation cache is restored before the views are built, so updateView in onViewCreated
     * already sees the cached product.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        restoreExternalProductCache(savedInstanceState);
        return recreateView(inflater, container);
    }

    /**
     * Releases the field handler's resources before the fragment goes.
     */
    @Override
    public void onDestroy() {
        if (mFieldHandler != null) {
            mFieldHandler.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared so errors from the old view are not applied to the fields of a new one.
        mErrors = null;
        super.onDestroyView();
    }

    /**
     * Not-found statuses are handled by the helper; anything else goes to the superclass. Inputs
     * are re-enabled and the loading state cleared in both cases.
     */
    @Override
    public void onError(HttpResponseStatus responseStatus) {
        if (!mProductNotFoundHelper.handleResponseStatus(responseStatus)) {
            super.onError(responseStatus);
        }
        setViewsDisabledTemporary(false);
        setLoadingState(false, "");
    }

    /**
     * OK and error results show their dialogs when attached and pop the fragment if add-and-close
     * was requested. Any other code shows the name-exists dialog built from the ticket name, rebuy
     * action, product identifier and current summary.
     */
    @Override
    public void onFavoriteSaved(Integer result) {
        if (result.equals(FavoriteManager.SaveFavoriteTask.resultCodeOk)) {
            if (null != getActivity()) {
                FavoriteManager.buildFavoriteSavedSuccessfulDialog(getActivity(), mProduct.getTicketName()).show();
            }
            if (mAddToFavoriteAndClose) {
                getEosFragmentManager().popBackStack();
            }
        } else if (result.equals(FavoriteManager.SaveFavoriteTask.resultCodeError)) {
            if (null != getActivity()) {
                FavoriteManager.buildFavoriteSaveErrorDialog(getActivity()).show();
            }
            if (mAddToFavoriteAndClose) {
                getEosFragmentManager().popBackStack();
            }
        } else {
            FavoriteManager.buildFavoriteNameExistsDialog(this,
                    getActivity(), mProduct.getTicketName(),
                    mTicketAction,
                    mProduct.getProductIdentifier(),
                    mFieldHandler.buildSummaryResult(true)).show();
        }
    }

    /**
     * The field handler sees the result before the superclass does.
     */
    @Override
    public void onFieldActivityResult(FieldIdentifier identifier, int requestCode, int resultCode, Intent data) {
        if (mFieldHandler != null) {
            mFieldHandler.onFieldActivityResult(identifier, requestCode, resultCode, data);
        }
        super.onFieldActivityResult(identifier, requestCode, resultCode, data);
    }

    /**
     * Ignores events raised while saved values are being filled or before the fields exist;
     * otherwise it marks local changes and takes an unvalidated snapshot of the values.
     */
    @Override
    public void onFieldValueChanged(LayoutFieldView layoutFieldView) {
        if (!mRestoringSavedValues && mFieldViewsCreated) {
            mLocalChanges = true;
            mCartProduct = getCartProduct(false, false);
        }
    }

    @Override
    public void onPause() {
        if (mFieldHandler != null) {
            mFieldHandler.onPause();
        }

        // Remembered so onResume only falls back to the global cart context's auth type when
        // nothing was recorded.
        mLastAuthType = MobileShopSession.getAuthType(getContext());
        super.onPause();
    }

    /**
     * Favorite items need backend support and a loaded, saleable product. Saving additionally
     * needs a loaded favorite to update, while adding does not.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean handleFavorites =
                BackendManager.getActiveBackend().hasFeatureFavorites() &&
                        mProduct != null && !mProduct.isUnsaleable();
        MenuItem favSaveItem = menu.findItem(R.id.action_favorite_save);
        if (favSaveItem != null) {
            favSaveItem.setVisible(handleFavorites && mFavorite != null);
        }
        MenuItem favAddItem = menu.findItem(R.id.action_favorite_add);
        if (favAddItem != null) {
            favAddItem.setVisible(handleFavorites);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Database callback. A rebuy is rebuilt with the product's blocks; otherwise updateView gets
     * no saved bundle, so no per-field state is restored at this point. The menu is invalidated so
     * favorite visibility is checked again.
     */
    @Override
    public void onProductLoaded(BaseProduct product) {
        mProduct = product;

        if(null != mTicketAction) {
            updateViewForRebuy(mTicketAction);
        } else {
            updateView(null);
        }

        if (null != getActivity()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();
        // Starts the update task with the favorite, the summary and the cart product including
        // layout blocks. The success dialog is shown without waiting for the task, and true is
        // returned only when attached.
        if (menuItem == R.id.action_favorite_save) {
            new FavoriteManager.UpdateFavoriteTask(new WeakReference<>(getContext())).execute(
                    mFavorite, mFieldHandler.buildSummaryResult(true), getCartProduct(false, true));
            if (null != getActivity()) {
                FavoriteManager.buildFavoriteSavedSuccessfulDialog(getContext(),
                        mFavorite.getFavoriteName()).show();
                return true;
            }
            return false;
        } else if (menuItem == R.id.action_favorite_add) {
            // Passes this fragment, which implements FavoriteSavedCallback, together with the
            // ticket name, rebuy action, identifier and summary.
            FavoriteManager.buildAddFavoriteDialog(this,
                    getActivity(), mProduct.getTicketName(),
                    mTicketAction,
                    mProduct.getProductIdentifier(),
                    mFieldHandler.buildSummaryResult(true)).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResult(BaseRelationProduct product) {
        handleExternalProductResponse(product);
    }

    /**
     * Resumes the field handler and its pending permissions, replays deferred results, and
     * refreshes the cart product's name and category from the loaded product.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mFieldHandler != null) {
            mFieldHandler.onResume();
            requestRequiredPermissionsNow();
        }
        replayDeferredActivityResults();

        if (mLastAuthType == null) {
            mLastAuthType = getGlobalCartContext().getAuthType();
        }

        if (mCartProduct != null && mProduct != null) {
            mCartProduct.setNameAndCategory(getContext(), mProduct);
        }
    }

    /**
     * Stores the cart product, change flag and guid under ProductFragment's keys; the relation
     * cache is stored only when a relation product exists, and the field handler adds its own
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ProductFragment.KEY_CART_PRODUCT, mCartProduct);
        outState.putBoolean(ProductFragment.KEY_LOCAL_CHANGES, mLocalChanges);
        outState.putString(ProductFragment.ARG_CART_PRODUCT_GUID, mGuid);
        if (mRelationProduct != null) {
            outState.putParcelable(KEY_EXTERNAL_PRODUCT_CACHE, new ExternalProductCache(mGuid, mRelationProduct));
        }
        if (mFieldHandler != null) {
            mFieldHandler.saveInstanceState(outState);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A rebuy starts the database load and immediately shows the action's own blocks;
        // onProductLoaded rebuilds with the product's blocks once they arrive.
        if(null != mTicketAction) {
            loadProductFromDatabase(mTicketAction.getProductIdentifier());
            updateViewForRebuy(mTicketAction);
        } else {
            updateView(savedInstanceState);
        }
    }

    /**
     * Re-enables inputs after a request, then stores and applies the errors.
     */
    public void setErrors(List<ValidationError> errors) {
        setViewsDisabledTemporary(false);
        mErrors = errors;
        updateErrors();
    }

    /**
     * Also takes the external identifier from the action's params; when called before onCreate,
     * readArguments is skipped.
     */
    public void setTicketAction(TicketActionExternal ticketAction) {
        mTicketAction = ticketAction;
        mExternalProductIdentifier = mTicketAction.getParams();
    }

    /**
     * Each target is null-checked, so this works before views, navigation or block manager exist.
     */
    public void setViewsDisabledTemporary(boolean tempDisabled) {
        if (mBtnProceed != null) {
            mBtnProceed.setEnabled(!tempDisabled);
        }
        if (getNavigationController() != null) {
            getNavigationController().setButtonEnabled(!tempDisabled);
        }
        if (mLayoutBlockManager != null) {
            mLayoutBlockManager.setLayoutFieldViewsDisabledTemporary(tempDisabled);
        }
    }

    /**
     * The navigation controller is hidden because this fragment uses its own proceed button.
     */
    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().hide();
        getNavigationController().setHeadline(R.string.headline_product);
    }

    private void fillFields(TicketActionExternal ticketAction) {
        fillFields(ticketAction.getCartProduct());
    }

    /**
     * The anonymous product lists the product's blocks first and then the ticket action's blocks,
     * in a new list on every call; identifier and matching name come from the ticket action.
     */
    private void inflateLayoutBlocks(TicketActionExternal ticketAction, List<BaseLayoutBlock> productLayoutBlocks) {
        inflateLayoutBlocks(new PresentableProduct() {
            @Override
            public List<BaseLayoutBlock> getLayoutBlocks() {
                List<BaseLayoutBlock> baseLayoutBlocks = new ArrayList<>();
                baseLayoutBlocks.addAll(productLayoutBlocks);
                baseLayoutBlocks.addAll(ticketAction.getLayoutBlockList());
                return baseLayoutBlocks;
            }

            @Override
            public ProductIdentifier getProductIdentifier() {
                return ticketAction.getProductIdentifier();
            }

            @Override
            public String getTicketMatchingName() {
                return ticketAction.getTicketMatchingName();
            }
        });
    }

}
