/*
 * Builds the dashboard screen: the newest valid ticket with links to all valid and expired
 * tickets, the native product tree or a web product entry, customer credits, personal top sellers,
 * favourites and optional buttons. It starts ticket sync, ticket template download and product
 * sync through TickeosLibraryInternal, and between onStart and onStop receives their events plus
 * login events. Each panel is filled by a background database task whose callback rebuilds it.
 * Credits follow a chain: product list, then category tree, then credits, then the credits'
 * products. Two running flags drive the progress bar and swipe spinner, and a timer reloads
 * tickets at their next state change.
 */
package de.rendavia.mticket.fragment.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.BaseInlineMessageFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryProductSyncEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.dashboard.AnonymousTicketCallback;
import de.rendavia.mticket.buyticket.dashboard.AnonymousTicketDbTask;
import de.rendavia.mticket.buyticket.dashboard.CreditsDBTask;
import de.rendavia.mticket.buyticket.dashboard.CreditsLoadedCallback;
import de.rendavia.mticket.buyticket.dashboard.NewestTicketCallback;
import de.rendavia.mticket.buyticket.dashboard.NewestTicketsDbTask;
import de.rendavia.mticket.buyticket.dashboard.ProductListByIdentifierListCallback;
import de.rendavia.mticket.buyticket.dashboard.ProductListByIdentifierListDbTask;
import de.rendavia.mticket.buyticket.dashboard.TicketMetaDbCallback;
import de.rendavia.mticket.buyticket.dashboard.TicketMetaDbTask;
import de.rendavia.mticket.buyticket.dashboard.TopThreePersonalTopSellerCallback;
import de.rendavia.mticket.buyticket.dashboard.TopThreePersonalTopSellerDbTask;
import de.rendavia.mticket.buyticket.dashboard.UnexpiredTicketsCallback;
import de.rendavia.mticket.buyticket.dashboard.UnexpiredTicketsDbTask;
import de.rendavia.mticket.buyticket.product.CreditClickedHandler;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductClickedHandler;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.buyticket.productlist.FavoriteListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListDBTask;
import de.rendavia.mticket.buyticket.productlist.ProductListLoadedCallback;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.fragment.ticketlist.TicketListTabId;
import de.rendavia.mticket.fragment.ticketlist.TicketRowHelper;
import de.rendavia.mticket.fragment.ticketlist.TicketViewHolder;
import de.rendavia.mticket.fragment.ticketlist.TicketViewHolderCallback;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.helper.ResourceUtils;
import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.product.BasePersonalTopSeller;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeAsyncTask;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeCallback;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketListHelper;
import de.rendavia.mticket.model.ticket.action.TicketActionExternal;
import de.rendavia.mticket.model.ticket.action.TicketActionInternal;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.manifest.ManifestSyncService;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.ticket.ClaimTicketCallback;
import de.rendavia.mticket.ticket.TicketNotifier;
import de.rendavia.mticket.tracking.Tracking;
import de.rendavia.mticket.view.buttons.ThemeButton;
import de.tickeos.mobile.android.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for the library's sync, download and login events and as the callback for
 * each database task it starts, so every result lands in one of the methods below, which rebuild
 * the matching panel.
 */
public class DashboardFragment extends BaseInlineMessageFragment implements TickeosLibraryTicketSyncEventListener2, TickeosLibraryTicketDownloadEventListener, TickeosLibraryLoginEventListener, TickeosLibraryProductSyncEventListener, ProductListLoadedCallback, ProductListByIdentifierListCallback,
        CreditsLoadedCallback, SwipeRefreshLayout.OnRefreshListener, CategoryTreeCallback, TopThreePersonalTopSellerCallback, AnonymousTicketCallback, NewestTicketCallback,
        UnexpiredTicketsCallback, TicketMetaDbCallback, TicketViewHolderCallback, ClaimTicketCallback {
    public static final  String            TAG                                        = "DashboardFragment";
    private static final String            TICKEOS_LAYOUTBLOCK_FILENAME               = "tickeos_layoutblock_default";
    private static final String            TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME      = "tickeos_layoutblock_default_headline";
    private static final SimpleDateFormat  sDateFormat                                = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);
    /**
     * Passed to NewestTicketsDbTask as the ticket count to load, and compared with the number of
     * unexpired tickets: with the value 1, two or more unexpired tickets make the
     * all-valid-tickets button visible.
     */
    private static final int               TICKET_LIMIT                               = 1;
    /**
     * Request code given to BrowserPurchaseFragment together with this fragment as its target
     * fragment.
     */
    private static final int               REQUEST_BROWSER_PURCHASE                   = 7777;
    /**
     * Dismissed, if showing, once all ticket downloads finish and when the fragment is destroyed.
     */
    private              AlertDialog       mPurchaseDialog;
    /**
     * Each task handle is kept so that the matching load method can cancel a still running task
     * before starting its replacement.
     */
    private              AsyncTask<?, ?, ?> mCreditsDBTask;
    private              AsyncTask<?, ?, ?> mTicketDbTask;
    private              AsyncTask<?, ?, ?> mProductListDBTask;
    private              AsyncTask<?, ?, ?> mNewestTicketsDbTask;
    private              AsyncTask<?, ?, ?> mUnexpiredTicketsDbTask;
    private              AsyncTask<?, ?, ?> mProductListByIdentifierDbTask;
    private              Button             mButtonProductVoucher;
    private              Button             mJourneyPlannerButton;
    /**
     * Newest valid tickets shown in the ticket panel; onNewestTicketsLoaded replaces its contents
     * in place, and download callbacks update single entries by purchase id before the panel is
     * redrawn. Also feeds getNextChangeDate.
     */
    private              List<BaseTicketMeta> mValidTickets                              = new ArrayList<>();
    /**
     * Together with isTicketSyncRunning this decides in setIsLoadingView whether progress is
     * shown; both are re-read from the running services in onStart and cleared by the finish and
     * fail callbacks.
     */
    private              boolean              isProductSyncRunning                       = false;
    private              boolean              isTicketSyncRunning                        = false;
    private              FrameLayout        mValidTicketsPanel;
    private              FrameLayout        mValidTicketsPanelBackground;
    private              ThemeButton          mAllValidTicketsButton;
    /**
     * Single pending refresh timer; initTimer cancels the old one before creating a new one.
     */
    private              Timer              mTimer;
    /**
     * Set from AnonymousTicketDbTask; lets startTicketSyncService sync tickets for users who are
     * not registered and authenticated.
     */
    private              boolean              mHasAnonymousTickets;
    /**
     * When true, onHasAnonymousTickets forces a silent ticket sync and onTicketSyncFailed shows a
     * blocking error dialog; cleared when a ticket sync finishes or that dialog is confirmed.
     */
    private              boolean              mSyncAfterPurchaseInterrupted;
    /**
     * When true, onResume starts a silent forced ticket sync; cleared by onTicketSyncFinished.
     */
    private              boolean              mNeedsSyncAfterWebViewPurchase;
    private              CardView           mAdvertismentPanel;
    private              FrameLayout        mCreditsPanel;
    private              FrameLayout        mPersonalTopSellerPanel;
    private              FrameLayout        mAllProductsPanel;
    private              View               mEmptyProductList;
    private              FrameLayout        mWebviewProductsPanel;
    private              FrameLayout        mFavouritesPanel;
    private              TopThreePersonalTopSellerDbTask mTopThreePersonalTopSellerDbTask;
    private              SwipeRefreshLayout mSwipeToRefreshLayout;
    private              FrameLayout        mExpiredTicketsPanel;
    private              AsyncTask<?, ?, ?> mAnonymousTicketDbTask;
    /**
     * Latest tree from CategoryTreeAsyncTask, used to decide whether a credit's product can be
     * bought from the product list; null until the first load returns.
     */
    private              List<TreeNode>      mCategoryTree;
    /**
     * Credits of the last non-empty credits load; onProductsLoaded builds one row per entry.
     */
    private              List<CreditInfo>   mCredits                                   = new ArrayList<>();

    @Override
    public void onHasAnonymousTickets(boolean hasAnonymousTickets) {
        // Stored before the branch below, because startTicketSyncService reads this flag to decide
        // whether a user who is not logged in may sync.
        mHasAnonymousTickets = hasAnonymousTickets;
        if (hasAnonymousTickets || MobileShopSession.isAuthenticated(getContext())) {
            // A silent, forced ticket sync runs only when a post-purchase sync was interrupted or
            // this is the first ticket sync, and no ticket sync is already running.
            // Otherwise only the missing ticket templates are downloaded.
            if (getActivity() != null
                    && (mSyncAfterPurchaseInterrupted || ServiceUtils.isFirstTicketSync(getActivity().getApplicationContext()))
                    && !TicketSyncService.isRunning(getActivity().getApplicationContext())) {
                startTicketSyncService(true, true);
            } else {
                startTicketDownloadService();
            }
            // Whenever tickets can exist, the divider is hidden and the refresh timer is armed for
            // the next ticket state change.
            getNavigationController().hideDivider();
            initTimer();
        }
    }

    @Override
    public void onNewestTicketsLoaded(List<BaseTicketMeta> tickets) {
        // The list object is kept and only its contents swapped, so later download callbacks that
        // search it by purchase id see the new tickets.
        mValidTickets.clear();
        mValidTickets.addAll(tickets);
        updateTicketViews();
    }

    @Override
    public void onUnexpiredTicketsLoaded(List<BaseTicketMeta> tickets) {
        // Example: one unexpired ticket, already shown as the newest, hides the button; three
        // unexpired tickets show it so the rest can be opened on the valid tab. The listener is
        // reassigned on each load.
        if (tickets.size() <= TICKET_LIMIT) {
            mAllValidTicketsButton.setVisibility(View.GONE);
        } else {
            mAllValidTicketsButton.setVisibility(View.VISIBLE);
            mAllValidTicketsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_dashboard_button_valid));
                    TickeosLibrary.showTicketListScreen(getActivity(), TicketListTabId.VALID);
                }
            });
        }
    }

    @Override
    public void onTicketMetaLoaded(BaseTicketMeta ticketMeta) {
        // Merges a freshly read ticket into the matching displayed entry instead of reloading the
        // whole list, so the other rows keep their loading or error state.
        String purchaseId = ticketMeta.getPurchaseId();

        for (BaseTicketMeta validTicket : mValidTickets) {
            if (validTicket.getPurchaseId().equals(purchaseId)) {
                // Only non-null parameters and actions overwrite, so a meta without them keeps
                // what the row already had.
                if (ticketMeta.getParameters() != null) {
                    validTicket.setParameters(ticketMeta.getParameters());
                }

                if (ticketMeta.getTicketActions() != null) {
                    validTicket.setTicketActions(ticketMeta.getTicketActions());
                }

                // Clears the loading or error state set earlier by onTicketDownloadStarted or
                // onTicketDownloadFailed.
                validTicket.setTemplate(true);
                validTicket.setLoading(false);
                validTicket.setDownloadError(false);

                // Notifications go out only for tickets currently on the dashboard and only when
                // the backend offers the feature.
                if (BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
                    TicketNotifier.getInstance(getActivity()).sendNotification(validTicket);
                }
                // Only the first entry with this purchase id is updated.
                break;
            }
        }
        // Runs even when no entry matched, so the panel and the app shortcuts are refreshed after
        // every meta load.
        updateTicketViews();
        ApplicationShortcutHandler.updateTicketShortcuts(getContext());
    }

    @Override
    public void onTicketMetaDownloadStarted(int size) {
        // nothing to do here
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus httpResponseStatus, List<String> errorInstances) {
        // nothing to do here
    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> downloadedPurchaseIds) {
        updateTicketViews();
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        // Reloads the newest tickets from the database; the immediate redraw shows the in-memory
        // list, and onNewestTicketsLoaded redraws again when the reload returns.
        loadValidTicketsFormDatabase();
        updateTicketViews();
    }

    @Override
    public void onTicketDownloadStarted(String purchaseId) {
        // Marks the matching row as loading; the panel is redrawn only when a displayed ticket
        // matches, so downloads of tickets not on the dashboard cause no redraw.
        for (BaseTicketMeta validTicket : mValidTickets) {
            if (validTicket.getPurchaseId().equals(purchaseId)) {
                validTicket.setTemplate(false);
                validTicket.setLoading(true);
                validTicket.setDownloadError(false);
                updateTicketViews();
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFailed(String purchaseId, int returnCode) {
        // Marks the matching row with a download error, then clears the ticket sync flag even if
        // no displayed ticket matched.
        for (BaseTicketMeta validTicket : mValidTickets) {
            if (validTicket.getPurchaseId().equals(purchaseId)) {
                validTicket.setTemplate(false);
                validTicket.setLoading(false);
                validTicket.setDownloadError(true);
                updateTicketViews();
                break;
            }
        }
        isTicketSyncRunning = false;
        setIsLoadingView("");
    }

    @Override
    public void onTicketDownloadFinished(String purchaseId) {
        // A null purchase id skips the meta reload but still refreshes the shortcuts.
        if (purchaseId != null) {
            loadTicketMetaFromDb(purchaseId);
        }
        ApplicationShortcutHandler.updateTicketShortcuts(getContext());
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // Ends the ticket part of the loading indicator, then re-arms the timer because downloaded
        // tickets can change the next state change date.
        isTicketSyncRunning = false;
        setIsLoadingView("");
        if (mPurchaseDialog != null) {
            if (mPurchaseDialog.isShowing()) {
                mPurchaseDialog.dismiss();
            }
        }
        initTimer();
        updatePersonalTopSellerView();
    }

    @Override
    public void onProductSyncFinished() {
        // The placeholder is shown while loadProductsFromDB runs; when onProductListLoaded
        // arrives, updateProductViews hides it again on both backend branches.
        if (mEmptyProductList != null) {
            mEmptyProductList.setVisibility(View.VISIBLE);
        }
        loadProductsFromDB();
        isProductSyncRunning = false;
        setIsLoadingView("");
    }

    @Override
    public void onProductSyncFailed(int returnCode) {
        // With an attached activity, updateProductViews with an empty list hides this placeholder
        // again: a native backend gets an all-products block holding only its headline, a web-view
        // backend gets no rows.
        if (mEmptyProductList != null) {
            mEmptyProductList.setVisibility(View.VISIBLE);
        }
        updateProductViews(new ArrayList<TreeNode>());
        isProductSyncRunning = false;
        setIsLoadingView("");
    }

    @Override
    public void onTicketSyncFinished(boolean ticketsDownloaded) {
        // Both post-purchase flags are cleared on any finished sync, so neither onResume nor
        // onHasAnonymousTickets repeats the forced sync.
        mSyncAfterPurchaseInterrupted = false;
        mNeedsSyncAfterWebViewPurchase = false;

        if (ticketsDownloaded) {
            updateTicketViews();
        }

        isTicketSyncRunning = false;
        setIsLoadingView("");

        // Missing templates are fetched next; startTicketDownloadService skips this while a ticket
        // sync is still reported running, unless that sync's result is ignored.
        startTicketDownloadService();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus httpResponseStatus) {
        // A null status is only logged; the rest of the failure handling runs either way.
        if (httpResponseStatus == null) {
            LogCat.w(TAG, "onTicketSyncFailed status is null");
        }
        // Only a sync that followed an interrupted purchase gets a dialog. It cannot be cancelled,
        // so the flag is cleared only when the user confirms; until then a new
        // onHasAnonymousTickets still forces a sync.
        if (mSyncAfterPurchaseInterrupted) {
            final String title = getActivity().getString(R.string.error_network_unreachable_title);
            final String msg = getActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    mSyncAfterPurchaseInterrupted = false;
                    dialog.dismiss();
                }
            });

            builder.setCancelable(false);

            AlertDialog alert = builder.create();
            alert.show();

            Tracking.getTracker().trackErrorEvent("global", getString(R.string.error_network_sync_after_buy_tiemout_failed));
        }

        // Redraws from the current in-memory list, showing whatever download states the failed
        // sync left.
        updateTicketViews();

        isTicketSyncRunning = false;

        setIsLoadingView("");
    }

    @Override
    public void onUserLoggedIn() {
        // Login state changes which tickets the database query returns, so the newest tickets are
        // reloaded.
        if (getActivity() != null) {
            loadValidTicketsFormDatabase();
        }
    }

    @Override
    public void onUserLoggedOut() {
        if (getActivity() != null) {
            loadValidTicketsFormDatabase();
        }
        // Logging out can change the personal top sellers, so they are reloaded when the backend
        // has that feature.
        updatePersonalTopSellerView();
    }

    @Override
    public void onServerTimeOffsetChanged(long offset) {
        super.onServerTimeOffsetChanged(offset);

        // Ticket validity is judged against server-adjusted time. When not resumed the reload is
        // skipped, since onResume reloads and redraws the tickets anyway.
        if (isResumed()) {
            loadValidTicketsFormDatabase();
            updateTicketViews();
        }
    }

    @Override
    public void onProductListLoaded(List<TreeNode> categoryTree) {
        updatePersonalTopSellerView();
        updateProductViews(categoryTree);
        updateCreditsViewFromDatabase();
        isProductSyncRunning = false;
        setIsLoadingView("");
        ApplicationShortcutHandler.updateProductListShortcut(getContext());
    }

    @Override
    public void onProductsLoaded(List<BaseProduct> products) {
        // Nothing to show when neither credits nor products exist; the panel then keeps its
        // previous state.
        if (products.isEmpty() && mCredits.isEmpty()) {
            return;
        }
        // Rebuilt from scratch each time so repeated loads do not duplicate rows.
        mCreditsPanel.removeAllViews();
        final ViewGroup infolayout = getInflationAreaInsideLayoutBlockView(mCreditsPanel, getString(R.string.tickeos_option_customer_credit), true);

        for (int i = 0; i < mCredits.size(); i++) {
            final CreditInfo info = mCredits.get(i);

            BaseProduct product = null;
            // Searches the loaded products for the credit's identifier without stopping, so with
            // duplicate identifiers the last match wins; a credit without a match keeps product
            // null.
            for (BaseProduct productFromDB : products) {
                if (productFromDB.getProductIdentifier().equals(info.getProductIdentifier())) {
                    product = productFromDB;
                }
            }

            final LinearLayout creditrow = (LinearLayout)
                    LayoutInflater.from(getContext()).inflate(R.layout.fragment_productlist_row, infolayout, false);
            creditrow.setId(View.generateViewId());
            infolayout.addView(creditrow);

            final TextView name = (TextView) creditrow.findViewById(R.id.tickeos_product_list_entry_name);
            final TextView price = (TextView) creditrow.findViewById(R.id.tickeos_product_list_entry_price);
            final TextView desc = (TextView) creditrow.findViewById(R.id.tickeos_product_list_entry_description);

            name.setText(info.getName());
            price.setText(info.getCreditText());

            CharSequence description = info.getDescription();

            // Credits without a product identifier get neither a hint nor a click listener and
            // show their own description.
            if (info.getProductIdentifier() != null) {
                // A loaded product that is also in the category tree keeps the credit's own
                // description.
                if ((product != null) && CategoryTreeHelper.hasProduct(mCategoryTree, product.getProductIdentifier())) {
                    // show normal row.
                } else {
                    CharSequence subtext;

                    // If the customer credit is associated with a product, but that product is not in the product list.
                    if ((product != null) && product.isPurchasableViaTimetable()) {
                        subtext = getContext().getText(R.string.tickeos_credit_notpurchasable_timetable_hint);
                    } else {
                        subtext = getContext().getText(R.string.tickeos_credit_notpurchasable_hint);
                    }

                    // The first three characters, the text (i), are covered by the badge image
                    // below; the following space keeps a gap before the hint text.
                    SpannableString spanned = new SpannableString("(i) " + subtext);

                    description = spanned;
                    // replace the "(i)" prefix with the info badge
                    Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.tickeos_ic_badge_info);
                    int textBadgeSize = getContext().getResources().getDimensionPixelSize(R.dimen.tickeos_text_badge_size);
                    // ImageSpan draws the drawable at its bounds, so a square of the badge
                    // dimension is set first.
                    drawable.setBounds(0, 0, textBadgeSize, textBadgeSize);
                    ImageSpan span = new ImageSpan(drawable);
                    spanned.setSpan(span, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // May be null; onCreditClick then passes hasProduct false to the handler.
                final BaseProduct finalBaseProduct = product;
                creditrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCreditClick(finalBaseProduct);
                    }
                });
            }

            // Descriptions that StringUtils.isGraphic rejects are cleared and the view collapsed.
            if (StringUtils.isGraphic(description)) {
                desc.setText(description);
                desc.setVisibility(View.VISIBLE);
            } else {
                desc.setText("");
                desc.setVisibility(View.GONE);
            }

        }

        // Shown only after the rows exist; an empty credits load hides it in onCreditsLoaded.
        mCreditsPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreditsLoaded(@NonNull List<CreditInfo> credits) {
        if (!credits.isEmpty()) {
            // Credits with a null product identifier are left out of this query but still get a
            // row in onProductsLoaded, since rows are built from mCredits.
            loadProductFromDbByIdentifierList(getProductIdentifiers(credits));
            this.mCredits = credits;
        } else {
            // An empty result hides the panel and leaves mCredits unchanged.
            mCreditsPanel.setVisibility(View.GONE);
        }
    }

    private void onCreditClick(BaseProduct product) {
        // Whether the product appears in the cached category tree decides how the click is
        // handled; without a loaded product the handler shows the not-purchasable message.
        final boolean hasProduct = product != null && CategoryTreeHelper.hasProduct(mCategoryTree, product.getProductIdentifier());
        // Assumes the hosting activity is a TickeosActivity.
        TickeosActivity activity = (TickeosActivity) getActivity();
        CreditClickedHandler.onCreditClicked(hasProduct, product, activity);
    }

    private void updateCreditsViewFromDatabase() {
        // Only starts the category tree load; credits are loaded from
        // onCategoryLoadedFromSharedPrefs once the tree is there.
        loadCategoryTreeFromSharedPrefs();
    }

    private List<ProductIdentifier> getProductIdentifiers(List<CreditInfo> credits) {
        // Keeps order and duplicates but drops credits without a product identifier. Example:
        // three credits, one without identifier, give a list of two.
        List<ProductIdentifier> productIdentifierList = new ArrayList<>();
        for (CreditInfo creditInfo : credits) {
            if (creditInfo.getProductIdentifier() != null) {
                productIdentifierList.add(creditInfo.getProductIdentifier());
            }
        }
        return productIdentifierList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Syncs start before any view exists. mHasAnonymousTickets is still false here, so this
        // ticket sync runs only for registered and authenticated users. onStart later overwrites
        // both flags from the services' running state.
        super.onCreate(savedInstanceState);

        isTicketSyncRunning = startTicketSyncService(true, false);
        isProductSyncRunning = startProductSync();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.dashboard, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns false without a context. If there are no anonymous tickets and the user is not
     * registered and authenticated, nothing starts and the flag keeps whatever value it already
     * had, which is then returned.
     */
    private boolean startTicketSyncService(boolean silent, boolean force) {
        if (getContext() == null) {
            return false;
        }
        // users which are not logged in can have anonymous tickets
        if (mHasAnonymousTickets || MobileShopSession.isRegisteredAndAuthenticated(getContext())) {
            isTicketSyncRunning = TickeosLibraryInternal.syncTickets(getActivity(), silent, false, force);
            // Refreshes the progress views with the new flag value.
            setIsLoadingView("");
        }
        return isTicketSyncRunning;
    }

    private boolean startTicketDownloadService() {
        boolean isServiceStarted = false;
        // Template downloads start only while no ticket sync runs, or while that sync's result is
        // ignored; otherwise false is returned.
        if (getActivity() != null && (!TicketSyncService.isRunning(getActivity()) || TicketSyncService.isResultIgnored())) {
            isServiceStarted = TickeosLibraryInternal.downloadTicketTemplates(getActivity());
        }
        return isServiceStarted;
    }

    /**
     * starts async ProductListSync
     *
     * @return true if sync is correctly started
     */
    private boolean startProductSync() {
        // Overwrites the flag with the start result, so a start that fails clears an earlier
        // running state.
        isProductSyncRunning = TickeosLibraryInternal.syncProducts(getActivity(), false, true);
        setIsLoadingView("");
        return isProductSyncRunning;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Every optional panel starts hidden; each is shown only by the callback or backend
        // feature check that fills it.
        mValidTicketsPanel = (FrameLayout) view.findViewById(R.id.ticket_list_panel);
        mValidTicketsPanelBackground = (FrameLayout) view.findViewById(R.id.ticket_list_panel_bg);
        mAllValidTicketsButton = (ThemeButton) view.findViewById(R.id.tickeos_show_ticketlist);
        mAllValidTicketsButton.setVisibility(View.GONE);
        mCreditsPanel = (FrameLayout) view.findViewById(R.id.credits_panel);
        mCreditsPanel.setVisibility(View.GONE);
        mPersonalTopSellerPanel = (FrameLayout) view.findViewById(R.id.personal_top_seller_panel);
        mPersonalTopSellerPanel.setVisibility(View.GONE);
        mAllProductsPanel = (FrameLayout) view.findViewById(R.id.all_products_panel);
        mAllProductsPanel.setVisibility(View.GONE);
        mEmptyProductList = view.findViewById(R.id.empty_product_list);
        mEmptyProductList.setVisibility(View.GONE);
        mWebviewProductsPanel = (FrameLayout) view.findViewById(R.id.webview_products_panel);
        mWebviewProductsPanel.setVisibility(View.GONE);
        mFavouritesPanel = (FrameLayout) view.findViewById(R.id.favourites_panel);
        mFavouritesPanel.setVisibility(View.GONE);
        mExpiredTicketsPanel = (FrameLayout) view.findViewById(R.id.old_products_panel);
        mButtonProductVoucher = (Button) view.findViewById(R.id.tickeos_dashboard_voucher_button);
        mButtonProductVoucher.setVisibility(View.GONE);
        mJourneyPlannerButton = (Button) view.findViewById(R.id.tickeos_dashboard_journey_planner_button);
        mJourneyPlannerButton.setVisibility(View.GONE);
        // Progress views are stored in inherited fields.
        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);
        mAdvertismentPanel = (CardView) view.findViewById(R.id.dashboard_link_panel);
        mSwipeToRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.dashboard_pull_to_refresh_layout);
        mSwipeToRefreshLayout.setOnRefreshListener(this);
        mSwipeToRefreshLayout.setColorSchemeColors(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_primary_color));

        setDashboardLinkPanel();
        setLoadingIndicatorColor();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // While the manifest sync runs, products are loaded from onProductSyncFinished instead of
        // now.
        if (!ManifestSyncService.isRunning(getContext())) {
            loadProductsFromDB();
        }
        setIsLoadingView("");
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The dashboard is shown without login.
        return false;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setHeadline(R.string.headline_dashboard);
        getNavigationController().resetActionBarElevation();
        getNavigationController().show();
        getNavigationController().hideButton();
    }

    @Override
    public void onDestroy() {
        // Only the product list task is cancelled here and again in onDestroyView; cancelling an
        // already cancelled AsyncTask has no effect.
        if (mPurchaseDialog != null) {
            if (mPurchaseDialog.isShowing()) {
                mPurchaseDialog.dismiss();
            }
        }

        if (mProductListDBTask != null) {
            mProductListDBTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mProductListDBTask != null) {
            mProductListDBTask.cancel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are not received while stopped, so both flags are re-read from the services
        // instead of trusting their last values.
        isTicketSyncRunning = TicketSyncService.isRunning(getContext());
        isProductSyncRunning = ManifestSyncService.isRunning(getContext());

        // Registered here and removed in onStop, so callbacks only reach a started fragment.
        TickeosLibrary.addLoginEventListener(this);
        TickeosLibraryInternal.addTicketSyncEventListener(this);
        TickeosLibraryInternal.addTicketDownloadEventListener(this);
        TickeosLibraryInternal.addProductSyncEventListener(this);

        // The anonymous ticket check may start a ticket sync from onHasAnonymousTickets, after the
        // listeners above are in place to receive its events.
        loadHasAnonymousTickets();
        setIsLoadingView("");
    }

    @Override
    public void onStop() {
        TickeosLibrary.removeLoginEventListener(this);
        TickeosLibraryInternal.removeTicketSyncEventListener(this);
        TickeosLibraryInternal.removeTicketDownloadEventListener(this);
        TickeosLibraryInternal.removeProductSyncEventListener(this);

        // A running top seller load is cancelled; loadPersonalTopSeller starts a new one later
        // because it only skips while a task is running.
        if (mTopThreePersonalTopSellerDbTask != null) {
            mTopThreePersonalTopSellerDbTask.cancel(true);
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        mButtonProductVoucher.setText(getContext().getString(R.string.button_product_voucher_button));

        // A pending post-purchase sync is started silently and forced.
        if (mNeedsSyncAfterWebViewPurchase) {
            startTicketSyncService(true, true);
        }

        // The reload result redraws the panel later via onNewestTicketsLoaded; the direct redraw
        // shows the list already in memory.
        loadValidTicketsFormDatabase();
        updateTicketViews();

        showProductVoucherButton();
        showJourneyPlannerButton();
        // The two block builders clear their panel first, so repeated resumes do not stack rows.
        showFavouritesLayoutBlock();
        showWebviewProductListLayoutBlock();

        Tracking.getTracker().trackPageEvent(((Activity) getContext()), getString(R.string.tickeos_tracking_view_dashboard));
    }

    private void initTimer() {
        // Only one refresh is pending at a time: the previous timer and its task are cancelled
        // before a new one is created.
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();


        Date nextStateChangeDate = getNextChangeDate();
        Date now = ServiceUtils.getCurrentDate();
        // No task is scheduled when the date is not in the future; then nothing refreshes until
        // initTimer is called again.
        if (nextStateChangeDate.after(now)) {
            // The delay and the future check both use the same server-adjusted current date.
            long delay = nextStateChangeDate.getTime() - now.getTime();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread cannot touch views, so after a detach check the reload runs
                    // on the UI thread and re-arms the timer for the following change.
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        loadValidTicketsFormDatabase();
                        updateTicketViews();
                        initTimer();
                    });
                }
            }, delay);
        }
    }

    protected Date getNextChangeDate() {
        // Defaults to one day after the server-adjusted current time; TicketListHelper receives
        // that date as fallback and computes the result from the valid tickets. Without a context
        // the default is returned. Example: at 10:00, the default is 10:00 the next day.
        Calendar calendar = ServiceUtils.getCurrentCalendar();

        calendar.add(Calendar.DAY_OF_MONTH, 1);

        Date future = new Date(calendar.getTimeInMillis());
        if (getContext() != null) {
            future = TicketListHelper.INSTANCE.getNextStateChangeDate(getContext(), mValidTickets, future);
        }

        return future;
    }

    private void setDashboardLinkPanel() {
        // Without the feature the panel keeps the visibility from the layout.
        if (BackendManager.getActiveBackend().hasFeatureDashboardLink()) {
            mAdvertismentPanel.setVisibility(View.VISIBLE);

            mAdvertismentPanel.setOnClickListener(v -> {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The link target comes from a string resource and is opened with ACTION_VIEW.
                i.setData(Uri.parse(getString(R.string.tickeos_dashboard_link)));
                startActivity(i);
            });
        }
    }

    @Override
    public void setLoading() {
        // Marks a product sync as running so both the progress bar and the swipe spinner show.
        isProductSyncRunning = true;
        setIsLoadingView("");
    }

    @Override
    public void onRefresh() {
        // A pull starts a visible forced ticket sync alongside a product sync.
        startTicketSyncService(false, true);
        startProductSync();
    }

    private void setIsLoadingView(String msg) {
        // The swipe spinner follows only the product sync; a ticket sync alone shows just the
        // progress bar. Example: ticket sync running, product sync done turns the progress bar on
        // and leaves the spinner as it was.
        if (isProductSyncRunning || isTicketSyncRunning) {
            updateProgressBar(true, msg);
            if (mSwipeToRefreshLayout != null && isProductSyncRunning) {
                mSwipeToRefreshLayout.setRefreshing(true);
            }
        } else {
            updateProgressBar(false, msg);
            // Both syncs idle stops the spinner regardless of which one started it.
            if (mSwipeToRefreshLayout != null) {
                mSwipeToRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void setLoadingIndicatorColor() {
        if (getContext() != null) {
            // Resolves the theme attribute, following references, and uses its data as the spinner
            // color.
            TypedValue colorPrimary = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.tickeos_primary_color, colorPrimary, true);
            int color = colorPrimary.data;
            mSwipeToRefreshLayout.setColorSchemeColors(color);
        }
    }

    private void showProductVoucherButton() {
        // Shown only with the backend feature; the listener opens the voucher screen with origin
        // direct.
        if (BackendManager.getActiveBackend().hasFeatureProductVoucher()) {
            mButtonProductVoucher.setVisibility(View.VISIBLE);
            mButtonProductVoucher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BaseFragment fragment = new ProductVoucherFragment();
                    fragment.initArguments().putString("origin", "direct");
                    mActivity.getEosFragmentManager().performFragmentTransaction(fragment, "ProductVoucherFragment");
                }
            });
        }
    }

    private void showJourneyPlannerButton() {
        Intent journeyPlannerIntent = TickeosLibraryInternal.getJourneyPlannerIntent();
        // Needs both the feature and a journey planner intent; the click fetches the intent again
        // at click time.
        if (BackendManager.getActiveBackend().hasFeatureJourneyPlannerButtonOnDashboard() && journeyPlannerIntent != null) {
            mJourneyPlannerButton.setVisibility(View.VISIBLE);
            mJourneyPlannerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TickeosLibraryInternal.startJourneyPlannerActivity((TickeosActivity) getActivity(), TickeosLibraryInternal.getJourneyPlannerIntent());
                }
            });
        }
    }

    private void showFavouritesLayoutBlock() {
        // Rebuilt on every resume: the panel is cleared before its single button row is added.
        if (BackendManager.getActiveBackend().hasFeatureFavorites()) {
            mFavouritesPanel.setVisibility(View.VISIBLE);
            mFavouritesPanel.removeAllViews();

            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final ViewGroup layout = getInflationAreaInsideLayoutBlockView(mFavouritesPanel, null, true);
            layout.setId(View.generateViewId());

            final LinearLayout categoryButtonLayout = (LinearLayout) inflater.inflate(R.layout.fragment_productlist_category_row_button, layout, false);
            categoryButtonLayout.setId(View.generateViewId());
            layout.addView(categoryButtonLayout);

            TextView name = (TextView) categoryButtonLayout.findViewById(R.id.tickeos_product_list_entry_name);
            name.setText(getString(R.string.tickoes_dashboard_favourites));

            categoryButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_dashboard_button_favourites));
                    mActivity.getEosFragmentManager().performFragmentTransaction(new FavoriteListFragment(), "FavoriteListFragment");
                }
            });

        }
    }

    private void showWebviewProductListLayoutBlock() {
        // Shown only for backends with a web-view product list, which also replaces the native
        // product rows in updateProductViews.
        if (BackendManager.getActiveBackend().usesWebViewProductList()) {
            mWebviewProductsPanel.setVisibility(View.VISIBLE);
            mWebviewProductsPanel.removeAllViews();

            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final ViewGroup layout = getInflationAreaInsideLayoutBlockView(mWebviewProductsPanel, null, true);
            layout.setId(View.generateViewId());

            final LinearLayout categoryButtonLayout = (LinearLayout) inflater.inflate(R.layout.fragment_productlist_category_row_button, layout, false);
            categoryButtonLayout.setId(View.generateViewId());
            layout.addView(categoryButtonLayout);

            TextView name = (TextView) categoryButtonLayout.findViewById(R.id.tickeos_product_list_entry_name);
            name.setText(getString(R.string.tickoes_dashboard_products_webview));
            categoryButtonLayout.findViewById(R.id.tickeos_divider).setVisibility(View.GONE);

            categoryButtonLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The URL is read when clicked, and this fragment is set as target with
                    // REQUEST_BROWSER_PURCHASE.
                    String webViewProductListUrl = BackendManager.getActiveBackend().getWebViewProductListUrl(getContext());
                    String headline = getString(R.string.headline_product);
                    final Fragment fragment = new BrowserPurchaseFragment(webViewProductListUrl, headline);
                    fragment.setTargetFragment(DashboardFragment.this, REQUEST_BROWSER_PURCHASE);
                    mActivity.getEosFragmentManager().performFragmentTransaction(fragment, "BrowserPurchaseFragment");
                }
            });
        }
    }


    /**
     * Same pattern for each loader below: a pending task is cancelled, and a new one starts with
     * the application context only while the fragment has a context.
     */
    private void loadValidTicketsFormDatabase() {
        if (mNewestTicketsDbTask != null) {
            mNewestTicketsDbTask.cancel(true);
        }
        if (getContext() != null) {
            mNewestTicketsDbTask = new NewestTicketsDbTask(this, getContext().getApplicationContext(), TICKET_LIMIT).execute();
        }
    }

    /**
     * Its result only sets the all-valid-tickets button.
     */
    private void loadUnexpiredTickets() {
        if (mUnexpiredTicketsDbTask != null) {
            mUnexpiredTicketsDbTask.cancel(true);
        }
        if (getContext() != null) {
            mUnexpiredTicketsDbTask = new UnexpiredTicketsDbTask(this, getContext().getApplicationContext()).execute();
        }
    }

    private void loadCreditsFromDB() {
        if (mCreditsDBTask != null) {
            mCreditsDBTask.cancel(true);
        }
        if (getContext() != null) {
            mCreditsDBTask = new CreditsDBTask(this, getContext().getApplicationContext()).execute();
        }
    }

    /**
     * Unlike the other loaders this does not cancel: a new task starts only when none exists or
     * the last one stopped running, and it gets the fragment's context.
     */
    private void loadPersonalTopSeller() {
        if (mTopThreePersonalTopSellerDbTask == null || !mTopThreePersonalTopSellerDbTask.isRunning()) {
            if (getContext() != null) {
                mTopThreePersonalTopSellerDbTask = new TopThreePersonalTopSellerDbTask(this, getContext());
                mTopThreePersonalTopSellerDbTask.execute();
            }
        }
    }

    private void loadProductsFromDB() {
        if (mProductListDBTask != null) {
            mProductListDBTask.cancel(true);
        }
        if (getContext() != null) {
            mProductListDBTask = new ProductListDBTask(this, getContext().getApplicationContext()).execute();
        }
    }

    private void loadProductFromDbByIdentifierList(List<ProductIdentifier> productIDList) {
        if (mProductListByIdentifierDbTask != null) {
            mProductListByIdentifierDbTask.cancel(true);
        }
        if (getContext() != null) {
            mProductListByIdentifierDbTask = new ProductListByIdentifierListDbTask(this, getContext().getApplicationContext(), productIDList).execute();
        }
    }

    /**
     * No handle is kept, so this task is not cancelled; each result replaces mCategoryTree.
     */
    private void loadCategoryTreeFromSharedPrefs() {
        new CategoryTreeAsyncTask(this, getContext()).execute();
    }

    private void loadHasAnonymousTickets() {
        if (mAnonymousTicketDbTask != null) {
            mAnonymousTicketDbTask.cancel(true);
        }
        if (getContext() != null) {
            mAnonymousTicketDbTask = new AnonymousTicketDbTask(this, getContext().getApplicationContext()).execute();
        }
    }

    /**
     * One meta read at a time: a download finishing for another purchase cancels the pending read
     * for the previous one.
     */
    private void loadTicketMetaFromDb(@NonNull String purchaseId) {
        if (mTicketDbTask != null) {
            mTicketDbTask.cancel(true);
        }
        if (getContext() != null) {
            mTicketDbTask = new TicketMetaDbTask(this, getContext().getApplicationContext(), purchaseId).execute();
        }
    }

    private void updateTicketViews() {
        // Rebuilds the ticket block from mValidTickets, then always restarts the unexpired count
        // and rebuilds the expired-tickets button, and restarts the credits chain when no ticket
        // sync runs.
        if (getContext() == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        // With no valid ticket the panel is hidden and the background placeholder shown instead.
        if (mValidTickets.isEmpty()) {
            mValidTicketsPanel.setVisibility(View.GONE);
            mValidTicketsPanelBackground.setVisibility(View.VISIBLE);
        } else {
            mValidTicketsPanelBackground.setVisibility(View.GONE);
            mValidTicketsPanel.setVisibility(View.VISIBLE);
            mValidTicketsPanel.removeAllViews();

            // The ticket block uses the layout variant without background color.
            final ViewGroup layout = getInflationAreaInsideLayoutBlockView(mValidTicketsPanel, getString(R.string.tickeos_dashboard_headline_valid_tickets), false);
            layout.setId(View.generateViewId());

            for (BaseTicketMeta ticketMeta : mValidTickets) {

                LogCat.v(DashboardFragment.TAG, "updateTicketViews ticketMeta=" + ticketMeta);

                final View row = inflater.inflate(R.layout.fragment_ticketlist_row, layout, false);
                row.setId(View.generateViewId());
                layout.addView(row);

                TicketViewHolder viewHolder = TicketRowHelper.createViewHolder(row, this);
                // This fragment is the row callback; the tracking label is passed for ticket
                // clicks.
                TicketRowHelper.updateViewHolder(getContext(), viewHolder, ticketMeta, getString(R.string.tickeos_tracking_dashboard_listitem_ticket), this);
            }
        }
        // Every redraw also re-counts unexpired tickets to set the all-tickets button.
        loadUnexpiredTickets();
        // The expired-tickets button is rebuilt on every redraw after clearing its panel.
        mExpiredTicketsPanel.removeAllViews();
        final ViewGroup oldTicketsButtonLayout = getInflationAreaInsideLayoutBlockView(mExpiredTicketsPanel, null, true);
        oldTicketsButtonLayout.setId(View.generateViewId());
        final LinearLayout categoryButtonLayout = (LinearLayout) inflater.inflate(R.layout.fragment_productlist_category_row_button, oldTicketsButtonLayout, false);
        categoryButtonLayout.setId(View.generateViewId());
        oldTicketsButtonLayout.addView(categoryButtonLayout);
        TextView name = (TextView) categoryButtonLayout.findViewById(R.id.tickeos_product_list_entry_name);
        name.setText(getString(R.string.tickoes_dashboard_show_expired_tickets));
        categoryButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_dashboard_button_expired));
                TickeosLibrary.showTicketListScreen(getActivity(), TicketListTabId.EXPIRED);
            }
        });
        // Skips the credits chain while a ticket sync runs.
        boolean isSyncRunning = getActivity() != null && TicketSyncService.isRunning(getActivity().getApplicationContext());

        if (!isSyncRunning) {
            updateCreditsViewFromDatabase();
        }
    }

    private void updatePersonalTopSellerView() {
        // Top sellers load only for backends with the feature; otherwise the panel stays as it is.
        if (BackendManager.getActiveBackend().hasFeaturePersonalTopseller()) {
            loadPersonalTopSeller();
        }
    }

    private void updateProductViews(List<TreeNode> list) {
        // A detached fragment builds nothing.
        if (getActivity() == null) {
            return;
        }

        // Web-view backends never get native product rows; only the placeholder is hidden.
        if (BackendManager.getActiveBackend().usesWebViewProductList()) {
            if (mEmptyProductList != null) {
                mEmptyProductList.setVisibility(View.GONE);
            }
        } else {
            updateProductsPanel(LayoutInflater.from(getContext()), list);
        }
    }

    private void updateProductsPanel(LayoutInflater layoutInflater, List<TreeNode> list) {
        // Shown even for an empty list, which yields the headline with no rows.
        mAllProductsPanel.setVisibility(View.VISIBLE);
        mEmptyProductList.setVisibility(View.GONE);
        mAllProductsPanel.removeAllViews();

        final ViewGroup layout = getInflationAreaInsideLayoutBlockView(mAllProductsPanel, getString(R.string.tickeos_dashboard_headline_all_products), true);
        layout.setId(View.generateViewId());

        buildRowButtons(layoutInflater, layout, list);
    }

    private void buildRowButtons(LayoutInflater layoutInflater, ViewGroup categoryListLayout, List<TreeNode> list) {
        // Only top-level nodes become rows; categories open their own list when clicked, and node
        // types other than the two below are skipped.
        for (TreeNode node : list) {
            if (node instanceof CategoryTreeNode) {
                createCategoryRow(layoutInflater, categoryListLayout, (CategoryTreeNode) node);
            } else if (node instanceof ProductTreeNode) {
                createProductRow(layoutInflater, categoryListLayout, (ProductTreeNode) node);
            }
        }
    }

    private void createProductRow(LayoutInflater layoutInflater, ViewGroup categoryListLayout, final ProductTreeNode productTreeNode) {
        final BaseProduct product = productTreeNode.getBaseProduct();
        final LinearLayout productrow = (LinearLayout) layoutInflater.inflate(R.layout.fragment_productlist_row, categoryListLayout, false);
        productrow.setId(View.generateViewId());
        categoryListLayout.addView(productrow);

        TextView name = (TextView) productrow.findViewById(R.id.tickeos_product_list_entry_name);
        TextView description = (TextView) productrow.findViewById(R.id.tickeos_product_list_entry_description);
        TextView price = (TextView) productrow.findViewById(R.id.tickeos_product_list_entry_price);

        name.setText(product.getTicketName());

        // An HTML description wins over plain text; with neither, the view is hidden.
        if (product.getTicketDescriptionHtml() != null && !product.getTicketDescriptionHtml().isEmpty()) {
            description.setText(Html.fromHtml(product.getTicketDescriptionHtml()));
        } else if (product.getTicketDescription() != null && !product.getTicketDescription().isEmpty()) {
            description.setText(product.getTicketDescription());
        } else {
            description.setVisibility(View.GONE);
        }

        // A starting price shows only with the feature and both price and currency present;
        // otherwise the price view is hidden.
        if (BackendManager.getActiveBackend().hasFeatureProductListStartingPrice() && product.getStartingPrice() != null && product.getCurrency() != null) {
            String priceString = FormatUtils.formatPrice(product.getStartingPrice(), product.getCurrency());
            price.setText(getContext().getString(R.string.tickeos_product_price_starting, priceString));
        } else {
            price.setText("");
            price.setVisibility(View.GONE);
        }
        productrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TickeosActivity activity = (TickeosActivity) getActivity();
                // Clicks after detach do nothing.
                if (activity != null) {
                    ProductClickedHandler.onProductClicked(productTreeNode, activity,
                            getString(R.string.tickeos_tracking_dashboard_listitem_product));
                }
            }
        });

    }

    private void createCategoryRow(LayoutInflater layoutInflater, ViewGroup categoryListLayout, final CategoryTreeNode categoryTreeNode) {
        final Category category = categoryTreeNode.getCategory();

        final LinearLayout categoryButtonLayout = (LinearLayout) layoutInflater.inflate(R.layout.fragment_productlist_category_row_button, categoryListLayout, false);
        categoryButtonLayout.setId(View.generateViewId());
        categoryListLayout.addView(categoryButtonLayout);

        final TextView name = (TextView) categoryButtonLayout.findViewById(R.id.tickeos_product_list_entry_name);
        final TextView desc = (TextView) categoryButtonLayout.findViewById(R.id.tickeos_category_discription_text);

        // The description is shown only when non-null and non-empty.
        if (category.getDescription() != null && !category.getDescription().equals("")) {
            desc.setVisibility(View.VISIBLE);
            desc.setText(category.getDescription());
        }

        name.setText(category.getName());

        categoryButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracking.getTracker().trackListItemEvent(getString(
                        R.string.tickeos_tracking_dashboard_listitem_category),
                        null);

                final Bundle args = new Bundle();
                // The category travels as Gson JSON in the bundle with the show-product-list
                // action, and the activity forwards to the matching fragment.
                args.putSerializable(TickeosLibrary.DATA_ACTION, TickeosLibrary.LibraryAction.SHOW_PRODCUT_LIST_SCREEN);
                args.putString(TickeosLibrary.DATA_PRODUCT_CATEGORY, GsonUtils.getGson().toJson(category));

                TickeosLibraryInternal.forwardToFragment((TickeosActivity) getActivity(), args, false);
            }
        });
    }

    private ViewGroup getInflationAreaInsideLayoutBlockView(final ViewGroup insertInto, final CharSequence headline, boolean hasBackgroundColor) {
        // Picks the backend's layout-block name for the variant with or without background; if the
        // lookup returns 0 the default block name is used.
        final String layoutBlockFileName;
        if (hasBackgroundColor) {
            layoutBlockFileName = BackendManager.getActiveBackend().getLayoutBlockFile();
        } else {
            layoutBlockFileName = BackendManager.getActiveBackend().getLayoutBlockFileNoBackground();
        }

        int layoutRes = ResourceUtils.getIdentifier(getResources(), layoutBlockFileName, "layout");
        if (layoutRes == 0) {
            layoutRes = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_FILENAME, "layout");
        }
        // A view already in insertInto with an id equal to the layout resource is reused;
        // otherwise the block is inflated and appended. Every caller clears the panel first, so
        // usually a fresh block is added.
        ViewGroup layoutBlockView = (ViewGroup) insertInto.findViewById(layoutRes);
        if (layoutBlockView == null) {
            layoutBlockView = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutRes, null, false);
            insertInto.addView(layoutBlockView);
        }

        // Rows go into this inner area, not into the block itself.
        final ViewGroup inflationArea = (ViewGroup) layoutBlockView.findViewById(R.id.tickeos_layoutblock_inflation_area);

        final ViewGroup headlineRawLayout = (ViewGroup) layoutBlockView.findViewById(R.id.tickeos_layoutblock_headLine);
        // A null headline leaves the headline area empty.
        if (headline != null) {
            insertHeadline(headlineRawLayout, headline);
        }

        return inflationArea;
    }

    private void insertHeadline(ViewGroup layoutBlockView, CharSequence text) {
        // Always derives the name from the background variant: the default block
        // tickeos_layoutblock_default maps to tickeos_layoutblock_default_headline, which is also
        // the fallback when no such resource exists.
        final String layoutBlockFileName = BackendManager.getActiveBackend().getLayoutBlockFile();

        int res = ResourceUtils.getIdentifier(getResources(), layoutBlockFileName + "_headline", "layout");
        if (res == 0) {
            res = ResourceUtils.getIdentifier(getResources(), TICKEOS_LAYOUTBLOCK_HEADLINE_FILENAME, "layout");
        }

        // An existing headline view is reused; a new one is inserted at index 0 so it precedes
        // other children.
        AppCompatTextView tv = (AppCompatTextView) layoutBlockView.findViewById(res);
        if (tv == null) {
            tv = (AppCompatTextView) LayoutInflater.from(getContext()).inflate(res, null, false);
            layoutBlockView.addView(tv, 0);
        }
        tv.setText(text);
    }

    @Override
    public void onTopThreePersonalTopSellerCallback(List<BasePersonalTopSeller> result) {
        // An empty result hides the panel; otherwise it is cleared and one row per top seller is
        // added, with the price always hidden.
        if (!result.isEmpty()) {
            mPersonalTopSellerPanel.setVisibility(View.VISIBLE);
            mPersonalTopSellerPanel.removeAllViews();
            final ViewGroup layout = getInflationAreaInsideLayoutBlockView(mPersonalTopSellerPanel, getString(R.string.tickeos_headline_personal_topseller), true);
            layout.setId(View.generateViewId());

            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            for (final BasePersonalTopSeller personalTopSeller : result) {
                final LinearLayout productrow = (LinearLayout) layoutInflater.inflate(R.layout.fragment_productlist_row, layout, false);
                productrow.setId(View.generateViewId());
                layout.addView(productrow);

                final TextView name = (TextView) productrow.findViewById(R.id.tickeos_product_list_entry_name);
                final TextView description = (TextView) productrow.findViewById(R.id.tickeos_product_list_entry_description);
                final TextView price = (TextView) productrow.findViewById(R.id.tickeos_product_list_entry_price);

                name.setText(personalTopSeller.getPersonalTopSellerName());

                if (personalTopSeller.getPersonalTopSellerTicketDescription() != null && !personalTopSeller.getPersonalTopSellerTicketDescription().isEmpty()) {
                    description.setText(personalTopSeller.getPersonalTopSellerTicketDescription());
                } else {
                    description.setVisibility(View.GONE);
                }
                price.setVisibility(View.GONE);

                productrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tracking.getTracker().trackListItemEvent(getString(R.string.tickeos_tracking_dashboard_listitem_personal_topseller), null);
                        // The action string chooses the target: the internal one opens
                        // ProductFragment, the external one ExternalProductFragment, each with
                        // origin personal_topseller; any other action does nothing. The casts
                        // assume the action object matches its string.
                        if (personalTopSeller.getTicketAction().getAction().equals("PRODUCT_TICKEOS_PERSONAL_TOPSELLER")) {
                            personalTopSeller.getTicketAction().setOrigin("personal_topseller");
                            ProductFragment fragment = new ProductFragment();
                            fragment.setTicketAction((TicketActionInternal) personalTopSeller.getTicketAction());
                            showProductFragment(fragment);
                        } else if (personalTopSeller.getTicketAction().getAction().equals("PRODUCT_EXTERNAL_PERSONAL_TOPSELLER")) {
                            personalTopSeller.getTicketAction().setOrigin("personal_topseller");
                            ExternalProductFragment fragment = new ExternalProductFragment();
                            fragment.setTicketAction((TicketActionExternal) personalTopSeller.getTicketAction());
                            showExternalProductFragment(fragment);
                        }
                    }
                });
            }
        } else {
            mPersonalTopSellerPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCategoryLoadedFromSharedPrefs(List<TreeNode> list) {
        // Stored before the detach check so credit rows and clicks use the latest tree.
        mCategoryTree = list;
        if (getActivity() == null) {
            return;
        }

        // Without the customer-credit feature the panel keeps the hidden state from onCreateView.
        if (!BackendManager.getActiveBackend().hasFeatureCustomerCredit()) {
            return;
        }

        // Only registered and authenticated users get credits loaded.
        if (MobileShopSession.isRegisteredAndAuthenticated(getContext())) {
            loadCreditsFromDB();
        } else {
            mCreditsPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClaiming() {
        if (getActivity() != null) {
            // The update is posted to the UI thread and rechecks the context there, since the
            // fragment can detach before it runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        updateProgressBar(true, getContext().getString(R.string.tickeos_dialog_transfer_ticket_running_message));
                    }
                }
            });
        }
    }

    @Override
    public void onClaimed(final String message, final String errorMessage) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgressBar(false, "");
                    if (getContext() != null) {
                        // An error message takes precedence over a result message; with both null
                        // only the progress bar is hidden.
                        if (errorMessage != null) {
                            CustomErrorDialog.build(getContext(), errorMessage).show();
                            Tracking.getTracker().trackErrorEvent("global", errorMessage);
                        } else if (message != null) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.tickeos_dialog_transfer_ticket_result_title)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void showExternalProductFragment(final ExternalProductFragment fragment) {
        // Opened through the fragment manager under a fixed tag.
        getEosFragmentManager().performFragmentTransaction(fragment, "ExternalProductFragment");
    }

    @Override
    public void showProductFragment(final ProductFragment fragment) {
        getEosFragmentManager().performFragmentTransaction(fragment, "ProductFragment");
    }

    @Override
    public void showReceiptFragment(final ReceiptFragment fragment) {
        // Receipts use startFragment rather than a fragment-manager transaction.
        startFragment(fragment, "ReceiptFragment");
    }

    @Override
    protected String getInlineMessageType() {
        // Key identifying this screen's inline messages.
        return "inline_dashboard";
    }
}
