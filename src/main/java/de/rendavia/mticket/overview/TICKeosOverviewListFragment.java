/*
 * Hosts the overview list and keeps it current. Library event callbacks are registered from attach
 * to detach, while the broadcast receiver and two timers run only from resume to pause. reloadList
 * re-reads the adapter's data and shows or hides the whole view according to the backend feature.
 * updateList asks the library to update the overview data; the local broadcast sent on a state
 * change then triggers reloadList. The product update repeats every 15 minutes, with the first run
 * timed from the uptime stored at the last widget update. A one-minute ticket refresh repeats only
 * while tickets are listed. Clicks open a ticket or a product screen.
 */
package de.rendavia.mticket.overview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.rendavia.mticket.TickeosIntentBuilder;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.widget.AppWidgetItem;
import de.rendavia.mticket.peer.product.FavoritePeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.services.widget.ProductsAppWidgetProvider;
import de.rendavia.mticket.services.widget.ProductsWidgetUpdateService;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.ticket.TickeosTicketActivity;
import de.tickeos.mobile.android.R;

import java.util.List;

public class TICKeosOverviewListFragment extends Fragment implements AdapterView.OnItemClickListener,
        TickeosLibraryTicketDownloadEventListener, TickeosLibraryTicketSyncEventListener2,
        TickeosLibraryPurchaseEventListener, TickeosLibraryLoginEventListener {
    private static final String TAG = "TICKeosOverviewListFragment";

    /**
     * Intervals in milliseconds: 900,000 for products, 60,000 for ticket refresh, and a 45,000
     * floor below which the update runs at once instead of waiting.
     */
    private static final long UPDATE_INTERVAL_PRODUCTS_MS = 15 * 60 * 1000;
    private static final long UPDATE_INTERVAL_TICKETS_MS = 1 * 60 * 1000;
    private static final long MIN_UPDATE_DELAY_MS = 45 * 1000;

    private ListView mListView;
    private OverviewListAdapter mAdapter;

    /**
     * A state change re-reads the list; a favorite change asks the products widget to update
     * instead.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (ProductsWidgetUpdateService.ACTION_STATE_CHANGE.equals(action)) {
                reloadList();
            } else if (FavoritePeer.ACTION_CHANGE.equals(action)) {
                ProductsAppWidgetProvider.updateProducts(context);
            }
        }
    };

    /**
     * Removing this runnable before posting it again keeps only one pending copy; once the view is
     * destroyed mListView is null and the chain stops.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListView != null) {
                updateList();
                mListView.removeCallbacks(this);
                mListView.postDelayed(this, UPDATE_INTERVAL_PRODUCTS_MS);
            }
        }
    };

    /**
     * Does not reschedule itself; reloadList posts it again only while the adapter has tickets.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadList();
        }
    };

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Listeners live from attach to detach, so callbacks can arrive while no view exists;
        // reloadList and postReloadList check for that.
        TickeosLibraryInternal.addTicketDownloadEventListener(this);
        TickeosLibraryInternal.addTicketSyncEventListener(this);
        TickeosLibraryInternal.addPurchaseEventListener(this);
        TickeosLibraryInternal.addLoginEventListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.tickeos_fragment_overview_list, container, false);

        mListView = v.findViewById(R.id.listview);
        // A new adapter is made for each created view and dropped in onDestroyView.
        mAdapter = new OverviewListAdapter(getContext());
        mListView.setAdapter(mAdapter);

        mListView.setEmptyView(v.findViewById(R.id.empty));
        mListView.setOnItemClickListener(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Clearing these turns later callbacks and pending runnables into no-ops.
        mListView = null;
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        TickeosLibraryInternal.removeTicketDownloadEventListener(this);
        TickeosLibraryInternal.removeTicketSyncEventListener(this);
        TickeosLibraryInternal.removePurchaseEventListener(this);
        TickeosLibraryInternal.removeLoginEventListener(this);

        super.onDetach();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Clicks that arrive after the view is destroyed are ignored.
        if (mAdapter == null) {
            return;
        }

        final Object item = mAdapter.getItem(position);
        if (item instanceof BaseTicketMeta) {
            final BaseTicketMeta meta = (BaseTicketMeta) item;
            // Tickets without a template are not opened; the click does nothing.
            if (meta.hasTemplate()) {
                final Intent intent = new Intent(getContext(), TickeosTicketActivity.class);
                intent.putExtra(TickeosTicketActivity.TICKET_ID, meta.getPurchaseId());
                startActivity(intent);
            }
        } else if (item instanceof AppWidgetItem) {
            final AppWidgetItem widgetItem = (AppWidgetItem) item;
            final TickeosIntentBuilder builder = new TickeosIntentBuilder();
            // favorite, personal top seller, otherwise a product
            if (widgetItem.getType() == AppWidgetItem.TYPE_FAVORITE) {
                builder.privShowWidgetFavorite(widgetItem.getId(), widgetItem.getDataString());
            } else if (widgetItem.getType() == AppWidgetItem.TYPE_PERSONAL_TOPSELLER) {
                builder.privShowWidgetPersonalTopSeller(widgetItem.getPersonalTopSellerId(getContext()), widgetItem.getDataString());
            } else {
                // Any other item type is opened as a product, tagged with the "widget_timetable"
                // source.
                builder.privShowProduct(widgetItem.getProductIdentifier(), null /*overlay*/, "widget_timetable");
            }
            builder.startActivity(getContext());
        }
    }

    @Override
    public void onPause() {
        // Undoes what onResume set up; mListView is non-null here because the view exists between
        // onCreateView and onDestroyView.
        mListView.removeCallbacks(mUpdateRunnable);
        mListView.removeCallbacks(mRefreshRunnable);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mLocalBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        final IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ProductsWidgetUpdateService.ACTION_STATE_CHANGE);
        iFilter.addAction(FavoritePeer.ACTION_CHANGE);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLocalBroadcastReceiver, iFilter);

        // Update immediately
        reloadList();

        final long lastWidgetUpdateUptime = SharedPrefs.readLong(getContext(), MobileShopPrefKey.WIDGET_UPDATE_UPTIME, -1L);
        // Waits for the rest of the 15 minutes since the last stored update: stored 1,000,000, now
        // 1,600,000 gives 1,000,000 - 1,600,000 + 900,000 = 300,000 ms. No stored value (-1) or a
        // result under 45,000 runs the update now and waits a full interval.
        long delay = lastWidgetUpdateUptime - SystemClock.uptimeMillis() + UPDATE_INTERVAL_PRODUCTS_MS;
        if ((lastWidgetUpdateUptime < 0) || (delay < MIN_UPDATE_DELAY_MS)) {
            updateList();
            delay = UPDATE_INTERVAL_PRODUCTS_MS;
        }

        mListView.postDelayed(mUpdateRunnable, delay);
    }

    @Override
    public void onPurchaseFinished(final boolean purchaseSuccessful, final boolean ticketsDownloaded) {
        // Only a successful purchase reloads; the downloaded flag is not checked.
        if (purchaseSuccessful) {
            reloadList();
        }
    }

    @Override
    public void onPurchaseInterrupted() {
        // nothing to do
    }

    @Override
    public void onTicketMetaDownloadStarted(final int size) {
        // nothing to do
    }

    @Override
    public void onTicketMetaDownloadStopped() {
        // nothing to do
    }

    /**
     * Newly downloaded metadata can add tickets, so the list is re-read.
     */
    @Override
    public void onTicketMetaDownloadFinished(final List<String> purchaseIdsDownloaded) {
        reloadList();
    }

    @Override
    public void onTicketMetaDownloadFailed(final HttpResponseStatus responseStatus, final List<String> purchaseIdsFailed) {
        // nothing to do
    }

    @Override
    public void onTicketDownloadStarted(final String purchaseId) {
        // nothing to do
    }

    @Override
    public void onTicketDownloadFinished(final String purchaseId) {
        reloadList();
    }

    @Override
    public void onTicketDownloadFailed(final String purchaseId, final int errorCode) {
        // nothing to do
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // nothing to do
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus httpResponseStatus) {
        // ignore
    }

    @Override
    public void onTicketSyncFinished(boolean changed) {
        // ignore
    }

    /**
     * Login changes go through post so the reload runs on the UI thread, and only while a list
     * view exists.
     */
    @Override
    public void onUserLoggedIn() {
        postReloadList();
    }

    @Override
    public void onUserLoggedOut() {
        postReloadList();
    }

    /**
     * Hides the whole fragment view when the backend lacks the overview feature; the adapter then
     * holds empty lists.
     */
    private void reloadList() {
        if (getView() != null) {
            final boolean visible = BackendManager.getActiveBackend().hasFeatureOverviewList();
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (mAdapter != null) {
            mAdapter.reload();

            // Schedule refresh of tickets
            mListView.removeCallbacks(mRefreshRunnable);
            // Any pending refresh is removed first so at most one is queued, and none is queued
            // once no tickets remain.
            if (mAdapter.hasTickets()) {
                mListView.postDelayed(mRefreshRunnable, UPDATE_INTERVAL_TICKETS_MS);
            }
        }
    }

    private void postReloadList() {
        if (mListView != null) {
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    reloadList();
                }
            });
        }
    }

    /**
     * Unlike reloadList, this triggers the library's overview update rather than re-reading the
     * adapter.
     */
    private void updateList() {
        if (getView() != null) {
            getView().setVisibility(BackendManager.getActiveBackend().hasFeatureOverviewList() ? View.VISIBLE : View.GONE);
        }

        if (mAdapter != null) {
            final Context context = getContext();
            // getContext is null once the fragment is detached, so the update is skipped and
            // logged.
            if (context != null) {
                TickeosLibraryInternal.updateOverviewList(context);
            } else {
                LogCat.e(TAG, "updateList: skipping update in background");
            }
        }
    }
}
