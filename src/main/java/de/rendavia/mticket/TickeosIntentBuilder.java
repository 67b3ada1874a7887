package de.rendavia.mticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import de.rendavia.mticket.TickeosLibrary.LibraryAction;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.ticket.action.TicketAction;

/**
 *
 * This class is a helper class to create an intent to start the
 * {@link TickeosActivity} externally.
 *
 */
public class TickeosIntentBuilder {
    @SuppressWarnings("unused")
    private static final String TAG = "TickeosIntentBuilder";

    private Bundle mData = null;
    private boolean mSharedData = false;

    /**
     * Constructor to create a {@link TickeosIntentBuilder}.
     */
    public TickeosIntentBuilder() {
        super();
    }

    /**
     * Constructor to create a {@link TickeosIntentBuilder}.
     *
     * @param extras extras to add {@link TickeosActivity}
     */
    public TickeosIntentBuilder(final Bundle extras) {
        super();
        // A null extras argument leaves mData null, so a new Bundle is created lazily on the first
        // write.
        if (extras != null) {
            mData = extras;
        }
    }

    /**
     * Extract the Bundle which we fill with the various information for the
     * TickeosActivity.
     *
     * Important: It implements the copy-on-write approach. Once the Bundle has
     * been handed out via {@link #createData()}, the next modification works
     * on a copy so the contents of the handed out Bundle are not changed.
     *
     * @return Bundle with the data for the TickeosActivity intent
     */
    private Bundle getData() {
        // Copy-on-write. After createData() has handed mData out, the next write copies it first,
        // so an Intent that has already been built never changes. Reads through mData directly do
        // not trigger the copy.
        if (mData == null) {
            mData = new Bundle();
        } else if (mSharedData) {
            mData = new Bundle(mData);
            mSharedData = false;
        }
        return mData;
    }

    private TickeosIntentBuilder productCategory(final Category productCategory) {
        final Gson gson = GsonUtils.getGson();
        // The category is passed as a Gson JSON string and not as a Parcelable. The reader must
        // decode it with the same Gson configuration from GsonUtils.
        getData().putString(TickeosLibrary.DATA_PRODUCT_CATEGORY, gson.toJson(productCategory));
        return this;
    }

    private TickeosIntentBuilder ticketListTab(final TicketListTabId tab) {
        // Stores the tab's int form, so the reader needs the matching TicketListTabId conversion.
        // Passing a null tab throws a NullPointerException here.
        getData().putInt(TickeosLibrary.DATA_TICKETLIST_TAB, tab.toInt());
        return this;
    }

    /**
     * Set the action to perform when starting the new {@link TickeosActivity}
     *
     * @param action to perform
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder action(final LibraryAction action) {
        // A null action removes the key instead of storing null, so the activity sees no action at
        // all. justEnterTab relies on this.
        if (action != null) {
            getData().putSerializable(TickeosLibrary.DATA_ACTION, action);
        } else {
            getData().remove(TickeosLibrary.DATA_ACTION);
        }
        return this;
    }

    /**
     * Create an intent to start the activity with the information contained in
     * the Builder.
     *
     * @param context context to create the Intent
     * @return the new Intent
     */
    public Intent create(final Context context) {
        final Intent intent = new Intent(context, TickeosActivity.class);
        final Bundle data = createData();
        // With no data set, the Intent carries no DATA extra at all rather than an empty Bundle.
        if (data != null) {
            intent.putExtra(TickeosLibrary.EXTRA_DATA, data);
        }
        return intent;
    }

    /**
     * @return the data bundle for the mTicket {@link TickeosActivity} to be
     *         started
     */
    public Bundle createData() {
        // A null mData stays unshared, so the first later write simply allocates a new Bundle.
        mSharedData = (mData != null);
        return mData;
    }

    /**
     * Set the relation product to perform when starting the new {@link TickeosActivity}
     *
     * @param relationProduct to perform
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder externalProductIdentifier(final ExternalProductIdentifier relationProduct) {
        getData().putParcelable(TickeosLibrary.DATA_RELATION_PRODUCT, relationProduct);
        return this;
    }

    /**
     * Open the root activity instead of starting with a specific page
     *
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder justEnterTab() {
        return action(null);
    }

    /**
     * @param data a {@link TicketAction} to show the product for
     * @param origin origin of the request
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder privShowProduct(final TicketAction data, String origin) {
        getData().putParcelable(ProductFragment.ARG_TICKET_ACTION, data);
        // The origin key is shared by all product entry points. The last call wins, so a later
        // showProduct call replaces the origin with "timetable".
        getData().putString("origin", origin);
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Both widget methods write ARG_CART_PRODUCT. Calling both on one builder keeps only the
     * second guid, while both id keys stay set.
     */
    public TickeosIntentBuilder privShowWidgetFavorite(final long value, final String producGuid) {
        getData().putLong(ProductFragment.ARG_FAVOURITE_ID, value);
        getData().putString(ProductFragment.ARG_CART_PRODUCT, producGuid);
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);

    }

    public TickeosIntentBuilder privShowWidgetPersonalTopSeller(final long value, final String producGuid) {
        getData().putLong(ProductFragment.ARG_PERSONAL_TOPSELLER_ID, value);
        getData().putString(ProductFragment.ARG_CART_PRODUCT, producGuid);
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);

    }

    /**
     * Set the product to perform when starting the new {@link TickeosActivity}
     *
     * @param product to perform
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder product(final TickeosLibraryProduct product) {
        getData().putParcelable(TickeosLibrary.DATA_PRODUCT, product);
        return this;
    }

    /**
     * Request receipt
     *
     * @param purchaseId purchase id
     * @return this instance
     */
    public TickeosIntentBuilder requestReceipt(final String purchaseId) {
        getData().putString(ReceiptFragment.ARG_PURCHASE_ID, purchaseId);
        return action(LibraryAction.SHOW_REQUEST_RECEIPT);
    }

    /**
     * Set the root action. If action is null, any pending root action is
     * cleared.
     *
     * @param action to perform
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder rootAction(final LibraryAction action) {
        // Stored under its own key, separate from ACTION, so a root action and a page action can
        // both be present.
        if (action != null) {
            getData().putSerializable(TickeosLibrary.DATA_TAB_INIT_ACTION, action);
        } else {
            getData().remove(TickeosLibrary.DATA_TAB_INIT_ACTION);
        }
        return this;
    }

    /**
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showChangeLoginCredentials() {
        return action(LibraryAction.SHOW_CHANGE_LOGIN_CREDENTIALS_SCREEN);
    }

    /**
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showDashboard() {
        return action(LibraryAction.SHOW_DASHBOARD);
    }

    /**
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showInfo() {
        return action(LibraryAction.SHOW_INFO_SCREEN);
    }

    /**
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showLogin() {
        return action(LibraryAction.SHOW_LOGIN_SCREEN);
    }

    /**
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showPersonalData() {
        return action(LibraryAction.SHOW_PERSONAL_DATA_SCREEN);
    }

    /**
     * @param product a {@link TickeosLibraryProduct}
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showProduct(final TickeosLibraryProduct product) {
        // Product data and origin are written before the action, so the action is always applied
        // to a Bundle that already holds its arguments.
        product(product);
        getData().putString("origin", "timetable");
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Display the product list for the given category.
     *
     * @param productCategory the category to show
     */
    public TickeosIntentBuilder showProductCategory(final Category productCategory) {
        productCategory(productCategory);
        return action(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    }

    /**
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showProductList() {
        return action(LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
    }

    /**
     * @param product a {@link TickeosLibraryProduct}
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showProductWebView(final TickeosLibraryProduct product) {
        product(product);
        getData().putString("origin", "timetable");
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * Shows the season ticket management screen
     */
    public TickeosIntentBuilder showSeasonTicketManagementFragment() {
        return action(LibraryAction.SHOW_SEASON_TICKET_MANAGEMENT_SCREEN);
    }

    /**
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showTicketList() {
        return action(LibraryAction.SHOW_TICKET_LIST_SCREEN);
    }

    /**
     * Show the ticket list with the given tab
     *
     * @param tab - Entry of {@link TicketListTabId}
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showTicketsTab(final TicketListTabId tab) {
        ticketListTab(tab);
        return action(LibraryAction.SHOW_TICKET_LIST_SCREEN);
    }

    /**
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showWebViewLogin() {
        return action(LibraryAction.SHOW_TCONNECTBROWSER_SCREEN);
    }

    /**
     * Set the product to perform when starting the new {@link TickeosActivity}
     *
     * @param product to perform
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder simpleProduct(final TickeosLibrarySimpleProduct product) {
        getData().putParcelable(TickeosLibrary.DATA_SIMLPE_PRODUCT, product);
        return this;
    }

    /**
     * Start an activity with the information contained in the Builder.
     *
     * @param context context to start activity
     */
    public void startActivity(final Context context) {
        // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, and create() does not
        // add that flag.
        context.startActivity(create(context));
    }

    /**
     * @param productIdentifier a {@link ProductIdentifier}
     * @param cartGuid cart guid of existing product
     * @param origin origin of the request
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder privShowProduct(final ProductIdentifier productIdentifier,
                                                final String cartGuid,
                                                final String origin) {
        // A null productIdentifier throws a NullPointerException before anything is written. The
        // identifier travels as its serialized JSON string.
        getData().putString("product_identifier", productIdentifier.getSerializedJsonString());
        getData().putString(ProductFragment.ARG_CART_PRODUCT_GUID, cartGuid);
        getData().putString("origin", origin);
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * @param product a {@link TickeosLibrarySimpleProduct}
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showProduct(final TickeosLibrarySimpleProduct product) {
        simpleProduct(product);
        getData().putString("origin", "timetable");
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * @param relationProduct a {@link ExternalProductIdentifier}
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showProduct(final ExternalProductIdentifier relationProduct) {
        externalProductIdentifier(relationProduct);
        getData().putString("origin", "timetable");
        return action(LibraryAction.SHOW_PRODUCT_SCREEN);
    }

    /**
     * @param product a {@link TICKeosMobileShopProductData}
     * @return this {@link TickeosIntentBuilder}
     */
    public TickeosIntentBuilder showProduct(final TICKeosMobileShopProductData product ) {
        return showProduct(new TickeosLibraryProduct(product));
    }
}
