/*
 * Shows the user's tickets as swipeable tabs, or a login panel when there are neither anonymous
 * tickets nor a non-anonymous authenticated session. Listener callbacks from the ticket sync and
 * download services drive a progress bar, and the finished results are pushed to every registered
 * PageFragment through notifyTicketChange. A Timer is re-armed at the earliest moment any page
 * expects a ticket to change state, so lists refresh without user action. The onStart and onStop
 * pair restores and saves the selected tab. setupNavigation builds the buy and journey planner
 * buttons from the active backend's feature flags.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.buyticket.productlist.ProductListPagerFragment;
import de.rendavia.mticket.buyticket.productvoucher.ProductVoucherFragment;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTimeOffsetChangedListener;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.context.CartContextStorage;
import de.rendavia.mticket.fragment.login.LoginFragment;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.helper.BackendChangeTask;
import de.rendavia.mticket.helper.HapticFeedbackHandler;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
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
 * Besides being a fragment, it listens for ticket sync and download events, pager page changes,
 * server time offset changes and backend change progress. Registration is split by lifecycle:
 * sync, download and time offset listeners live from onAttach to onDetach, while the backend
 * change listener lives from onStart to onStop.
 */
public class TicketListPagerFragment extends BaseFragment implements TickeosLibraryTicketSyncEventListener2
        , TickeosLibraryTicketDownloadEventListener, ViewPager.OnClickListener,
        ViewPager.OnPageChangeListener, ServerTimeOffsetChangedListener, BackendChangeTask.BackendChangeEventListener {

    public static final String TAG = "TicketListPagerFragment";

    private static final String KEY_DID_SELECT_TAB = TicketListPagerFragment.class.getName() + ".DID_SELECT_TAB";

    private static final int REQUEST_WEBVIEW_BUY = 30;

    private static final int REQUEST_BROWSER_PURCHASE = 7777;

    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.GERMANY);

    /**
     * Filled only by onPageAdded and emptied by onPageRemoved. Both getNextChangeDate and
     * notifyTicketChange iterate over exactly these pages.
     */
    private final ArrayList<PageFragment> mPages = new ArrayList<>();
    private ViewPager mViewPager;
    private TicketListPagerAdapter mPageAdapter;
    /**
     * At most one live timer: initTimer cancels the previous one before creating its replacement.
     */
    private Timer mTimer;
    private ViewGroup mLoginView;
    private Button mButtonRegister;
    private Button mButtonProductVoucher;
    private Button mButtonChangeBackend;
    /**
     * Closed when all downloads finish and again in onDestroy, whichever comes first.
     */
    private AlertDialog mPurchaseDialog;
    /**
     * Set in onResume so that the first onAllTicketDownloadsFinished after resuming skips the
     * error haptic feedback; later completions trigger it.
     */
    private boolean mInitialTicketDownload;
    /**
     * Tab last seen by onPageSelected or chosen in onStart; comparing against it keeps repeated
     * selections of the same tab from being tracked twice.
     */
    private TicketListTabId mCurrentTabId;
    /**
     * While true, a failed sync shows a blocking dialog, and onStart runs a forced sync instead of
     * a plain download. It is cleared by a finished sync or by confirming that dialog.
     */
    private boolean mSyncAfterPurchaseInterrupted;
    /**
     * Created in onCreateView, so onStart and setupNavigation can only query tickets once the view
     * exists.
     */
    private TicketMetaPeer mPeer;

    private void changeBackend() {
        TickeosLibrary.getBackendSelectionDialog(getContext(), true).show();
    }

    private List<PageFragment> getPages() {
        return mPages;
    }

    private void initBackendChangeButton() {
        mButtonChangeBackend.setVisibility(View.GONE);
    }

    /**
     * Schedules one refresh at getNextChangeDate. When it fires, the pages are notified and
     * initTimer schedules the next one, forming a chain. If the computed date is not after the
     * current date, no task is scheduled and the chain stops until another caller such as onStart
     * or onTicketMetaDownloadStopped re-arms it.
     */
    private void initTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        Date nextChangeDate = getNextChangeDate();
        // The check uses ServiceUtils.getCurrentDate, while the delay uses
        // ServiceUtils.getRealTime. Example: now 10:00 and the next change at 14:30 gives a delay
        // of 4.5 hours in milliseconds.
        if (nextChangeDate.after(ServiceUtils.getCurrentDate())) {
            long delay = nextChangeDate.getTime() - ServiceUtils.getRealTime();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer threads outlive the fragment; without an activity there is no UI
                    // thread to post to, so the tick is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // Page updates touch views, so the work is moved from the timer thread onto
                    // the main thread.
                    getActivity().runOnUiThread(() -> {
                        notifyTicketChange();
                        initTimer();
                    });
                }
            }, delay);
        }
    }

    /**
     * Looks up the progress text and horizontal bar inside the pager's current page view, so that
     * a later updateProgressBar call acts on the visible tab. If no current view exists yet, the
     * previously found views are kept.
     */
    private void setProgressBar() {
        if (mViewPager != null) {
            mViewPager.getCurrentItem();
            mViewPager.getChildCount();
            // The cast assumes the adapter installed in onCreateView.
            TicketListPagerAdapter adapter = (TicketListPagerAdapter) mViewPager.getAdapter();
            View currentFragmentView = adapter.getCurrentView();
            if (currentFragmentView != null) {
                mProgressbarText = currentFragmentView.findViewById(R.id.progressbar_text);
                mProgressbarHorizontal = currentFragmentView.findViewById(R.id.progressbar_horizontal);
            }
        }
    }

    private void showLoginFragment() {
        LoginFragment loginFragment = new LoginFragment();
        getEosFragmentManager().performFragmentTransaction(loginFragment, "LoginFragment");
    }

    private void showProductVoucherFragment() {
        final BaseFragment productFragment = new ProductVoucherFragment();
        productFragment.initArguments().putString("origin", "direct");
        mActivity.getEosFragmentManager().performFragmentTransaction(productFragment, "ProductFragment");
    }

    /**
     * Copies the supplied intent and adds the active backend key, so the journey planner opens for
     * the same backend. Returns false when no intent is given or no activity can handle it; that
     * failure is logged instead of crashing.
     */
    private boolean startJourneyPlannerActivity(final Intent defaultIntent) {
        if (defaultIntent == null) {
            return false;
        }
        Intent intent = new Intent(defaultIntent);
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
     * Maps backend change progress to the bar. Example: 40 shows the bar with the backend change
     * text, while 100 or more hides it.
     */
    private void updateProgressView(final int progress) {
        setProgressBar();
        if (progress < 100) {
            updateProgressBar(true, getString(R.string.progress_backend_change));
        } else {
            updateProgressBar(false, null);
        }

    }

    /**
     * Reads the cart from the shared CartContextStorage instance. The result may be null, which
     * onPrepareOptionsMenu checks before use.
     */
    public CartPriceRequestBody getCartPriceRequestBody() {
        return CartContextStorage.getInstance(getContext()).getCartContext().getCartPriceRequestBody();
    }

    /**
     * Picks the earliest upcoming ticket change across all pages, capped at one day ahead, so the
     * timer fires at least daily. Example: at Monday 10:00 the cap is Tuesday 10:00. If one page
     * reports Monday 18:00 and another reports TIME_INFINITE, the result is Monday 18:00. With no
     * pages, the cap itself is returned.
     */
    protected Date getNextChangeDate() {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Add one day to current Date
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long nextDate = calendar.getTimeInMillis();
        for (PageFragment page : getPages()) {
            // TIME_INFINITE means the page knows of no upcoming change and is ignored.
            long nextChange = page.getNextTicketChangeDate();
            // take the earliest known page change that lies before the current nextDate
            if (nextChange != PageFragment.TIME_INFINITE && nextChange < nextDate) {
                nextDate = nextChange;
            }
        }
        return new Date(nextDate);
    }

    /**
     * Lets each page re-evaluate its tickets, for example after a sync, a timer tick or a change
     * in server time offset.
     */
    protected void notifyTicketChange() {
        for (PageFragment page : getPages()) {
            page.onTicketChange();
        }
    }

    /**
     * Runs once all template downloads are done. The first completion after onResume only clears
     * mInitialTicketDownload; any later one triggers error haptic feedback. In both cases an open
     * purchase dialog is closed.
     */
    @Override
    public void onAllTicketDownloadsFinished() {
        if (mInitialTicketDownload) {
            mInitialTicketDownload = false;
        } else {
            HapticFeedbackHandler.performErrorFeedback(getView());
        }

        if (mPurchaseDialog != null && mPurchaseDialog.isShowing()) {
            mPurchaseDialog.dismiss();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Listeners are registered here and removed in onDetach, so callbacks arrive whenever the
        // fragment is attached, even while it is stopped.
        TickeosLibraryInternal.addTicketSyncEventListener(this);
        TickeosLibraryInternal.addTicketDownloadEventListener(this);
        ServiceUtils.addServerTimeOffsetListener(this);
    }

    @Override
    public void onBackendChanged(final String oldBackendKey, final String newBackendKey) {}

    /**
     * Forwards backend change progress to the visible page's progress bar.
     */
    @Override
    public void onBackendChangeProgressUpdate(final int progress) {
        updateProgressView(progress);
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.tickeos_ticketlist_login_register) {
            Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_ticket_list_button_login));

            // Without native login, backends offering Tickeos Connect go through the Tickeos
            // Connect server lookup; all other backends open the native LoginFragment.
            Backend backend = BackendManager.getActiveBackend();
            if (!backend.hasFeatureNativeLogin() && backend.hasFeatureTickeosConnect()) {
                loadTConnectServerFromDB();
            } else {
                showLoginFragment();
            }
        } else if (id == R.id.tickeos_ticketlist_login_change_backend) {
            changeBackend();
        } else if (id == R.id.tickeos_ticketlist_voucher_button) {
            showProductVoucherFragment();
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts a silent, non-forced sync as soon as the fragment is created, before any view
        // exists.
        startTicketSyncService(true, false);
        setHasOptionsMenu(true);
    }

    /**
     * Only inflates the menu; whether the cart item is shown is decided each time in
     * onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.ticketlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The peer reads ticket metadata from the app database and answers onStart's anonymous
        // ticket check and setupNavigation's unexpired ticket count.
        mPeer = new TicketMetaPeer(DatabaseProvider.getInstance(getActivity()));

        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_ticketlist_pager, container, false);
        mViewPager = view.findViewById(R.id.tickeos_ticketlist_pager);
        mPageAdapter = new TicketListPagerAdapter(getActivity(), getChildFragmentManager());
        // Keeps two pages on each side of the current one alive, so neighbouring tabs are not torn
        // down while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mPageAdapter);
        // Tab selection events go to onPageSelected for tracking and argument updates.
        mViewPager.addOnPageChangeListener(this);

        mLoginView = view.findViewById(R.id.tickeos_ticketlist_login);
        mButtonRegister = mLoginView.findViewById(R.id.tickeos_ticketlist_login_register);
        mButtonChangeBackend = mLoginView.findViewById(R.id.tickeos_ticketlist_login_change_backend);
        mButtonProductVoucher = mLoginView.findViewById(R.id.tickeos_ticketlist_voucher_button);

        // The voucher button only gets a click listener when the backend supports product
        // vouchers; otherwise it stays hidden and inert.
        if (BackendManager.getActiveBackend().hasFeatureProductVoucher()) {
            mButtonProductVoucher.setVisibility(View.VISIBLE);
            mButtonProductVoucher.setOnClickListener(this);
        } else {
            mButtonProductVoucher.setVisibility(View.GONE);
        }
        mButtonRegister.setOnClickListener(this);

        // Hides the backend change button, and no click listener is attached to it here.
        initBackendChangeButton();
        return view;
    }

    @Override
    public void onDestroy() {
        // prevent leaked window if the purchase dialog is still visible
        if (mPurchaseDialog != null && mPurchaseDialog.isShowing()) {
            mPurchaseDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Mirrors onAttach; without these removals the static listener lists would keep calling a
        // detached fragment.
        TickeosLibraryInternal.removeTicketSyncEventListener(this);
        TickeosLibraryInternal.removeTicketDownloadEventListener(this);
        ServiceUtils.removeServerTimeOffsetListener(this);
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The cart action opens, or returns to, the order summary.
        if (item.getItemId() == R.id.action_cart) {
            showSummaryFragment();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pages report themselves here so that timer scheduling and change notifications include them.
     */
    public void onPageAdded(final PageFragment pageFragment) {
        mPages.add(pageFragment);
    }

    public void onPageRemoved(final PageFragment pageFragment) {
        mPages.remove(pageFragment);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /**
     * Tracks the newly selected tab and stores it in the fragment arguments, so onStart reselects
     * it when the fragment is restarted. Positions whose tab is not VALID, CREDIT or EXPIRED still
     * update mCurrentTabId but return before tracking or touching the arguments.
     */
    @Override
    public void onPageSelected(final int position) {
        final TicketListPagerAdapter adapter = (TicketListPagerAdapter) mViewPager.getAdapter();
        final TicketListTabId tabId = adapter.getPageTabId(position);
        if (tabId != mCurrentTabId) {
            mCurrentTabId = tabId;

            String trackingLabel;
            switch (mCurrentTabId) {
                case VALID:
                    trackingLabel = getString(R.string.tickeos_tracking_ticket_list_button_valid);
                    break;
                case CREDIT:
                    trackingLabel = getString(R.string.tickeos_tracking_ticket_list_button_credit);
                    break;
                case EXPIRED:
                    trackingLabel = getString(R.string.tickeos_tracking_ticket_list_button_history);
                    break;
                default:
                    return;
            }

            Tracking.getTracker().trackButtonEvent(trackingLabel);
            final Bundle arguments = getArguments();
            arguments.putInt(TickeosLibrary.DATA_TICKETLIST_TAB, mCurrentTabId.toInt());
            setArguments(arguments);
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final MenuItem cartItem = menu.findItem(R.id.action_cart);
        if (cartItem != null) {
            final CartPriceRequestBody priceRequestBody = getCartPriceRequestBody();
            if (BackendManager.getActiveBackend().hasFeatureShoppingCart() &&
                    MobileShopSession.isAuthenticated(getActivity()) &&
                    priceRequestBody != null &&
                    (priceRequestBody.getCart().getProducts().size() > 0 || priceRequestBody.getCart().hasVoucher())) {

                View view = cartItem.getActionView();
                TextView text = view.findViewById(R.id.tickeos_menu_item_cart_quantity);
                if (text != null && priceRequestBody.getCart().getProducts().size() > 0) {
                    text.setText(String.valueOf(priceRequestBody.getCart().getProducts().size()));
                    view.setContentDescription(getContext().getResources().getQuantityString(R.plurals.tickeos_talkback_cart_menu, priceRequestBody.getCart().getProducts().size(), priceRequestBody.getCart().getProducts().size()));
                }
                // An item with a custom action view does not route taps to onOptionsItemSelected
                // by itself, so the click is forwarded by hand.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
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
    public void onResume() {
        super.onResume();
        // Marks the next downloads-finished callback as the initial one for this visible session.
        mInitialTicketDownload = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * A changed server time can shift when tickets become valid or expire, so visible pages
     * re-evaluate. While the fragment is not resumed, the change is ignored.
     */
    @Override
    public void onServerTimeOffsetChanged(final long offset) {
        if (isResumed()) {
            notifyTicketChange();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        final MobileShopAuthType authType = MobileShopSession.getAuthType(getContext());
        // Anonymous tickets in the database are enough to show the pager, even without a login.
        final boolean hasTicketsForAuth = mPeer.hasAnonymousTickets();

        if (hasTicketsForAuth || (authType != MobileShopAuthType.ANONYMOUS && MobileShopSession.isAuthenticated(getContext()))) {
            mLoginView.setVisibility(View.GONE);
            mViewPager.setVisibility(View.VISIBLE);

            // Falls back to VALID both when no tab was saved and when the saved value maps to no
            // tab.
            final TicketListTabId defaultTabId = TicketListTabId.fromInt(SharedPrefs.readInteger(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, TicketListTabId.VALID.toInt()));

            TicketListTabId selectedTabId = (defaultTabId == null) ? TicketListTabId.VALID : defaultTabId;

            // A tab passed in the arguments, for example one written by onPageSelected, overrides
            // the saved preference; -1 means none was given.
            if (getArguments() != null) {
                int selectedTabIntId = getArguments().getInt(TickeosLibrary.DATA_TICKETLIST_TAB, -1);
                if (selectedTabIntId != -1) {
                    selectedTabId = TicketListTabId.fromInt(selectedTabIntId);
                }
            }

            final TicketListPagerAdapter adapter = (TicketListPagerAdapter) mViewPager.getAdapter();
            int position = adapter.getTabPosition(selectedTabId);
            // A tab the adapter does not contain falls back to the first page.
            if (position < 0) {
                position = 0;
            }

            // Set before setCurrentItem, so the resulting onPageSelected for this tab sees no
            // change and neither tracks nor rewrites the arguments.
            mCurrentTabId = selectedTabId;
            mViewPager.setCurrentItem(position);

            boolean running = false;
            if (getActivity() != null) {
                running = TicketSyncService.isRunning(getActivity().getApplicationContext());
            }

            // A sync already in progress, possibly started in onCreate, shows the progress bar
            // right away.
            if (running) {
                updateProgressBar(true, "");
            }

            // A download-only refresh is used when a sync is already running, or when neither an
            // interrupted post-purchase sync nor a first-ever sync is pending. Otherwise a silent,
            // forced sync is started.
            if ((!mSyncAfterPurchaseInterrupted && !ServiceUtils.isFirstTicketSync(getActivity().getApplicationContext())) || running) {
                startTicketDownloadService();
            } else {
                startTicketSyncService(true, true);
            }
            getNavigationController().hideDivider();
            getNavigationController().removeActionBarElevation();

            // Arms the refresh timer only when the ticket list is visible.
            initTimer();

        } else {
            mLoginView.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.GONE);
            getNavigationController().showDivider();
            getNavigationController().resetActionBarElevation();
        }
        // Registered after the branch, so backend change progress is received whether the pager or
        // the login panel is showing.
        BackendChangeTask.addBackendChangeEventListener(this);
    }

    @Override
    public void onStop() {
        // Saves the selected tab, which onStart reads back as the default on the next start. This
        // assumes the pager and adapter from onCreateView exist.
        final int selectedPagePos = mViewPager.getCurrentItem();
        final TicketListPagerAdapter adapter = (TicketListPagerAdapter) mViewPager.getAdapter();
        final TicketListTabId selectedPageTabId = adapter.getPageTabId(selectedPagePos);

        SharedPrefs.saveInteger(getActivity(), MobileShopPrefKey.LAST_ACTIVE_TAB, selectedPageTabId.toInt());
        BackendChangeTask.removeBackendChangeEventListener(this);
        super.onStop();
    }

    /**
     * A user-initiated refresh is non-silent and forced, unlike the silent, non-forced sync
     * started in onCreate.
     */
    public void onSwipeToRefresh() {
        startTicketSyncService(false, true);
    }

    @Override
    public void onTicketDownloadFailed(final String templateId, final int errorCode) {
        HapticFeedbackHandler.performErrorFeedback(getView());
    }

    @Override
    public void onTicketDownloadFinished(final String templateId) {
    }

    @Override
    public void onTicketDownloadStarted(final String templateId) {
    }

    @Override
    public void onTicketMetaDownloadFailed(final HttpResponseStatus status, final List<String> ids) {
    }

    /**
     * New ticket metadata has been stored, so the pages reload their lists.
     */
    @Override
    public void onTicketMetaDownloadFinished(final List<String> templateIds) {
        notifyTicketChange();
    }

    @Override
    public void onTicketMetaDownloadStarted(final int amount) {
        setProgressBar();
        updateProgressBar(true, "");
    }

    /**
     * Hides the progress bar and re-arms the timer, since the downloaded tickets may move the next
     * change date.
     */
    @Override
    public void onTicketMetaDownloadStopped() {
        setProgressBar();
        updateProgressBar(false, "");

        initTimer();
    }

    @Override
    public void onTicketSyncFailed(final HttpResponseStatus status) {
        if (status == null) {
            LogCat.w(TAG, "onTicketSyncFailed status is null");
        }
        setProgressBar();
        updateProgressBar(false, "");
        // After an interrupted post-purchase sync, the failure is shown as a non-cancelable
        // dialog, so the user has to confirm it; only that confirmation clears the flag.
        if (mSyncAfterPurchaseInterrupted) {
            String title = getActivity().getString(R.string.error_network_unreachable_title);
            String message = getActivity().getString(R.string.error_network_sync_after_buy_tiemout_failed);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    mSyncAfterPurchaseInterrupted = false;
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.create().show();

            Tracking.getTracker().trackErrorEvent("global", getString(R.string.error_network_sync_after_buy_tiemout_failed));
        }
    }

    /**
     * A finished sync hides the progress bar, refreshes the pages, and then starts the template
     * downloads for the synced tickets.
     */
    @Override
    public void onTicketSyncFinished(final boolean changed) {
        setProgressBar();
        updateProgressBar(false, "");

        // A finished sync, whether the tickets changed or not, ends any pending post-purchase sync
        // state before the downloads start.
        mSyncAfterPurchaseInterrupted = false;

        notifyTicketChange();
        startTicketDownloadService();
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setHeadline(R.string.headline_purchases);

        // init Navigation button for add Ticket
        final Backend backend = BackendManager.getActiveBackend();
        if (!backend.hasFeatureDashboard() && (backend.hasFeatureProductList() || backend.usesWebViewProductList())) {
            // Web view backends buy inside BrowserPurchaseFragment, with this fragment as target
            // and REQUEST_BROWSER_PURCHASE as request code so the result can be routed back.
            if (backend.usesWebViewProductList()) {
                getNavigationController().show();
                getNavigationController().updateButton(getString(R.string.button_buy_start), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final String url = backend.getWebViewProductListUrl(getContext());
                        final String title = getString(R.string.headline_product);
                        final Fragment fragment = new BrowserPurchaseFragment(url, title);
                        fragment.setTargetFragment(TicketListPagerFragment.this, REQUEST_BROWSER_PURCHASE);
                        mActivity.getEosFragmentManager().performFragmentTransaction(fragment, "BrowserPurchaseFragment");
                    }
                });
                // With at least one unexpired ticket, the label changes to the buy-additional
                // text.
                if (mPeer.getUnexpiredTickets().size() > 0) {
                    getNavigationController().setText(getString(R.string.button_buy_start_additional));
                }
                getNavigationController().setButtonEnabled(true);

            } else {

                getNavigationController().show();
                getNavigationController().updateButton(getString(R.string.button_buy_start), new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Tracking.getTracker().trackButtonEvent(getString(R.string.tickeos_tracking_ticket_list_button_buy_ticket));

                        // Backends with favorites get the tabbed product list pager; others get
                        // the plain product list. Both are opened with origin "direct".
                        if (BackendManager.getActiveBackend().hasFeatureFavorites()) {
                            final BaseFragment productFragment = new ProductListPagerFragment();
                            productFragment.initArguments().putString("origin", "direct");
                            getEosFragmentManager().performFragmentTransaction(productFragment, "ProductListPagerFragment");
                        } else {
                            final BaseFragment productFragment = new ProductListFragment();
                            productFragment.initArguments().putString("origin", "direct");
                            getEosFragmentManager().performFragmentTransaction(productFragment, "ProductListFragment");
                        }
                    }
                });
                if (mPeer.getUnexpiredTickets().size() > 0) {
                    getNavigationController().setText(getString(R.string.button_buy_start_additional));
                }
                getNavigationController().setButtonEnabled(true);
            }

        } else {
            getNavigationController().hideButton();
        }

        // init Navigation button for JourneyPlanner - depending on features
        final Intent journeyPlannerIntent = TickeosLibraryInternal.getJourneyPlannerIntent();
        // The click handler checks the feature again and fetches the intent afresh at click time,
        // because the active backend can change after the navigation is set up.
        if (BackendManager.getActiveBackend().hasFeatureJumpToJourneyPlanner() && journeyPlannerIntent != null) {
            getNavigationController().show();
            getNavigationController().setJourneyPlannerButtonsOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (BackendManager.getActiveBackend().hasFeatureJumpToJourneyPlanner()) {
                        startJourneyPlannerActivity(TickeosLibraryInternal.getJourneyPlannerIntent());
                    }
                }
            });
            // With a product list, the journey planner moves to the secondary slot; otherwise it
            // takes the primary slot.
            if (BackendManager.getActiveBackend().hasFeatureProductList()) {
                getNavigationController().setJourneyPlannerButtonVisibility(View.GONE);
                getNavigationController().setSecondaryJourneyPlannerButtonVisibility(View.VISIBLE);
            } else { // JourneyPlanner button visibility
                getNavigationController().setJourneyPlannerButtonVisibility(View.VISIBLE);
                getNavigationController().setSecondaryJourneyPlannerButtonVisibility(View.GONE);
            }
        } else { // JourneyPlanner button visibility
            getNavigationController().setJourneyPlannerButtonVisibility(View.GONE);
            getNavigationController().setSecondaryJourneyPlannerButtonVisibility(View.GONE);
        }
    }

    /**
     * If the ticket list was opened from the summary, popping the back stack returns there instead
     * of stacking a second summary.
     */
    protected void showSummaryFragment() {
        if (getTargetFragment() instanceof SummaryFragment) {
            // the ticket list was opened from the SummaryFragment, so go back to it
            getEosFragmentManager().popBackStack();
        } else {
            startFragment(new SummaryFragment(), "SummaryFragment");
        }
    }

    /**
     * Downloads ticket templates only when an activity exists and the sync service is idle or its
     * result is ignored, so downloads do not run against a sync still in progress. Returns whether
     * the download was started.
     */
    protected boolean startTicketDownloadService() {
        if ((getActivity() != null) && (!(TicketSyncService.isRunning(getActivity())) || TicketSyncService.isResultIgnored())) {
            return TickeosLibraryInternal.downloadTicketTemplates(getActivity());
        }
        return false;
    }

    /**
     * Returns false while the fragment is detached. The progress bar is shown only when
     * TickeosLibraryInternal reports that a sync job actually started.
     */
    protected boolean startTicketSyncService(final boolean silent, final boolean force) {
        if (getContext() == null) {
            return false;
        }
        final boolean startJob = TickeosLibraryInternal.syncTickets(getActivity(), silent, false, force);
        if (startJob) {
            setProgressBar();
            updateProgressBar(true, "");
        }
        return startJob;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

}
