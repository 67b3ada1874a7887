/*
 * Shows one tab's tickets, valid or expired, in a RecyclerView, loading them with a background
 * database task and keeping only anonymous tickets when the session has no login or an anonymous
 * one. Library listeners are registered in onStart and removed in onStop, and onStart also starts
 * the load whose result arrives in onTicketListLoaded. Each download event finds the matching
 * ticket meta, sets its template, loading and error flags, and refreshes the adapter. A runnable
 * posted on the view redraws the list when the next ticket state change is due and schedules
 * itself again; every adapter refresh also reschedules it and updates the empty view.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.TicketListHelper;
import de.rendavia.mticket.peer.ticket.TicketMetaPeer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.shortcut.ApplicationShortcutHandler;
import de.rendavia.mticket.ticket.ClaimTicketCallback;
import de.rendavia.mticket.ticket.TicketNotifier;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TicketListFragment extends PageFragment implements TickeosLibraryTicketDownloadEventListener,
        TickeosLibraryTicketSyncEventListener2, TickeosLibraryLoginEventListener,
        TicketViewHolderCallback, SwipeRefreshLayout.OnRefreshListener, TicketListLoadedCallback, ClaimTicketCallback {
    public static final String TAG = "TicketListFragment";

    private static final String T_LISTITEM_SUFFIX_PURCHASE = ".purchase";

    /**
     * Handed to the adapter when the view is created and never reassigned, so loads clear and
     * refill it in place and download callbacks change its elements directly.
     */
    private final List<BaseTicketMeta> mMetas = new ArrayList<>();


    /**
     * Null before onCreateView and again after onDestroyView, so callbacks that arrive without a
     * view test it and skip every UI update.
     */
    private TicketListAdapter mListAdapter;

    /**
     * Horizontaler Fortschriftsbalken in der Kopfleiste
     */
    private RelativeLayout mProgressbarHorizontal;

    private TextView mProgressbarText;

    private SwipeRefreshLayout mSwipeRefreshTicketListViewLayout;

    /**
     * Runnable to force updating the list when the next ticket state change is due.
     */
    private Runnable mRefreshRunnable = new Runnable() {
        // Each run redraws the list and reschedules itself, so the list keeps updating at every
        // state change for as long as the view exists.
        public void run() {
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
                repostRefreshRunnable();
            }
        }
    };

    /**
     * The most recently started load; it is cancelled before a new one starts and when the
     * fragment stops.
     */
    private AsyncTask<?, ?, ?> mTicketListDBTask;

    /**
     * Remembers the requested visibility so that onCreateView can apply a setVisible call made
     * before the view existed.
     */
    private boolean show = true;
    private View view;

    public TicketListFragment() {
    }

    public TicketListFragment(@NonNull TicketListTabId tab) {
        super(tab);
    }

    /**
     * For NONE or ANONYMOUS auth it builds a new list of only the anonymous metas; otherwise it
     * returns the given list itself. For example, three loaded tickets with one anonymous give a
     * one-item list for an anonymous session.
     */
    private List<BaseTicketMeta> filterTickets(List<BaseTicketMeta> tickets) {
        List<BaseTicketMeta> returnList;

        if (MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.NONE
                || MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.ANONYMOUS) {
            returnList = new ArrayList<>();
            for (BaseTicketMeta meta : tickets) {
                if (meta.isAnonymous()) {
                    returnList.add(meta);
                }
            }
        } else {
            returnList = tickets;
        }
        return returnList;
    }

    private void loadTicketsFromDatabase() {
        TicketListTabId tabTicketList = getTabId();

        if (mTicketListDBTask != null) { //Cancel running task
            mTicketListDBTask.cancel(true);
        }
        // A detached fragment has no context, so no load is started and the current list stays as
        // it is.
        if(getContext() != null) {
            // The task reports back through onTicketListLoaded, because this fragment is passed to
            // it as the callback.
            mTicketListDBTask = new TicketListDBTask(this, getContext().getApplicationContext(), tabTicketList).execute();
        }
    }

    /**
     * Starts a transition on the progress bar's parent so that the visibility changes made right
     * after it are animated; it has to run before those changes.
     */
    private void progressbarAnimation() {
        ViewGroup mRootAnimation = (ViewGroup) mProgressbarHorizontal.getParent();
        TransitionManager.beginDelayedTransition(mRootAnimation);
    }

    /**
     * Reschedules mRefreshRunnable for the next ticket state change.
     */
    private void repostRefreshRunnable() {
        // Without a view (before onCreateView or after onDestroyView) nothing is scheduled and the
        // empty view is left alone.
        if (getView() != null) {
            //Remove the old callback
            getView().removeCallbacks(mRefreshRunnable);
            //Set the desired delay.
            long delay = getNextTicketChangeDate() - ServiceUtils.getCurrentTimestamp();
            if (delay > 0) {
                //repost runnable
                getView().postDelayed(mRefreshRunnable, delay);
            }
            // Runs on every reschedule, so each path that refreshes the adapter and reschedules
            // also switches between the empty view and the list.
            setVisibility();
        }
    }

    private void setVisibility() {
        if (mListAdapter.getItemCount() > 0) {
            getEmptyView().setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        } else {
            getEmptyView().setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until both progress views are bound; hiding also resets the text to the
     * purchase confirmation message.
     */
    private void updateProgressBar(boolean run, String text) {
        if (mProgressbarText != null && mProgressbarHorizontal != null) {
            if (run) {
                progressbarAnimation();
                mProgressbarText.setText(text);
                mProgressbarText.setVisibility(View.VISIBLE);
                mProgressbarHorizontal.setVisibility(View.VISIBLE);
            } else {
                mProgressbarText.setText(R.string.dialog_purchase_Confirmation_message);
                mProgressbarText.setVisibility(View.GONE);
                mProgressbarHorizontal.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getNextTicketChangeDate() {
        // Uses one day from now as the reference date handed to the helper. Without a context that
        // date is returned as is, so the next redraw comes a day later.
        Calendar currentCalendar = ServiceUtils.getCurrentCalendar();
        currentCalendar.add(Calendar.DAY_OF_MONTH, 1);
        Date currentDate = new Date(currentCalendar.getTimeInMillis());

        if (getContext() != null) {
            Date nextTicketChangeDate = TicketListHelper.INSTANCE.getNextStateChangeDate(getContext(),
                    mMetas, currentDate);
            return nextTicketChangeDate.getTime();
        }

        return currentDate.getTime();
    }

    @Override
    protected CharSequence getEmptyViewText() {
        CharSequence headingString = getText(R.string.ticketlist_empty);
        CharSequence typeString;
        CharSequence productListString;

        TicketListTabId tabTicketList = getTabId();
        switch (tabTicketList) {
            case VALID:
                typeString = getText(R.string.tab_name_current_plural);
                break;
            case EXPIRED:
                typeString = getText(R.string.tab_name_expired_plural);
                break;
            default:
                throw new IllegalStateException("tabId == " + tabTicketList);
        }

        if (!BackendManager.getActiveBackend().hasFeatureProductList()) {
            productListString = getText(R.string.ticketlist_empty_hint_without_product_list);
        } else {
            productListString = "";
        }

        SpannableStringBuilder mFinalString = new SpannableStringBuilder();
        mFinalString.append(headingString).append(productListString);

        return getEmptyViewTextForType(mFinalString, typeString);
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        // Hides the progress views without a transition, then updates the app shortcuts for
        // tickets.
        if (mProgressbarText != null) {
            mProgressbarText.setVisibility(View.GONE);
        }
        if (mProgressbarHorizontal != null) {
            mProgressbarHorizontal.setVisibility(View.GONE);
        }

        ApplicationShortcutHandler.updateTicketShortcuts(getContext());
    }

    @Override
    public void onClaimed(final String successMessage, final String errorMessage) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgressBar(false, "");
                    if (getContext() != null) {
                        if (errorMessage != null) {
                            CustomErrorDialog.build(getContext(), errorMessage).show();

                            Tracking.getTracker().trackErrorEvent("global", errorMessage);
                        } else if (successMessage != null) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.tickeos_dialog_transfer_ticket_result_title)
                                    .setMessage(successMessage)
                                    .setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClaiming() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        // Shows the progress bar with the transfer message on the UI thread, to be
                        // hidden again in onClaimed.
                        updateProgressBar(true, getContext().getString(R.string.tickeos_dialog_transfer_ticket_running_message));
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so that setVisible can change the root view later.
        view = super.onCreateView(inflater, container, savedInstanceState);

        mProgressbarHorizontal = (RelativeLayout) view.findViewById(R.id.progressbar_horizontal);
        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);

        mSwipeRefreshTicketListViewLayout = (SwipeRefreshLayout) view.findViewById(R.id.tickeos_swipe_to_refresh_ticketlist_layout);
        mSwipeRefreshTicketListViewLayout.setColorSchemeColors(EosViewUtils.getThemeColor(getContext(),
                R.attr.tickeos_primary_color));
        mSwipeRefreshTicketListViewLayout.setOnRefreshListener(this);

        // A new adapter is made each time the view is created, over the same mMetas, so tickets
        // loaded while there was no view appear at once.
        mListAdapter = new TicketListAdapter(mMetas, getString(R.string.tickeos_tracking_ticket_list_listitem_purchase), this, this);

        getListView().setAdapter(mListAdapter);
        getListView().setLayoutManager(new LinearLayoutManager(getContext()));

        // Applies the visibility last requested through setVisible.
        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes the pending redraw before the view goes away. Nulling the adapter then makes any
        // later async callback skip its UI work.
        if (getView() != null) {
            //Make sure to detach the mRefreshRunnable
            getView().removeCallbacks(mRefreshRunnable);
        }
        mListAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Starts the refresh through the pager fragment; the swipe spinner is stopped only when
        // onTicketListLoaded runs with a view.
        if (getPagerFragment() != null) {
            getPagerFragment().onSwipeToRefresh();
        }
    }

    @Override
    public void onResume() {
        // Schedules the redraw again on resume, because the time may have passed while the
        // fragment was paused.
        super.onResume();

        //Schedule mRefreshRunnable
        repostRefreshRunnable();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners are added before the load starts, so events raised during the load still reach
        // this fragment; onStop removes the same three.
        TickeosLibraryInternal.addTicketDownloadEventListener(this);
        TickeosLibraryInternal.addTicketSyncEventListener(this);
        TickeosLibrary.addLoginEventListener(this);

        loadTicketsFromDatabase();
    }

    @Override
    public void onStop() {
        // Cancels the pending load before the listeners are removed.
        if (mTicketListDBTask != null) { //Cancel running task
            mTicketListDBTask.cancel(true);
        }

        TickeosLibraryInternal.removeTicketDownloadEventListener(this);
        TickeosLibraryInternal.removeTicketSyncEventListener(this);
        TickeosLibrary.removeLoginEventListener(this);
        super.onStop();
    }

    @Override
    public void onTicketChange() {
        // Any change reported by the sync reloads the whole list from the database.
        loadTicketsFromDatabase();
    }

    @Override
    public void onTicketDownloadFailed(String purchaseId, int errorCode) {
        // Only the first meta with this purchase id is updated, and an unknown id changes nothing.
        // Failure leaves template false, loading false and error true.
        for (BaseTicketMeta meta : mMetas) {
            //Find current purchaseId in List of Peers
            if (meta.getPurchaseId().equals(purchaseId)) {
                //Set current TicketMetas TicketDownloadError Var
                meta.setTemplate(false);
                meta.setLoading(false);
                meta.setDownloadError(true);

                //Notify List
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                    repostRefreshRunnable();
                }

                //Exit
                break;
            }
        }
    }

    @Override
    public void onTicketDownloadFinished(String purchaseId) {
        for (BaseTicketMeta meta : mMetas) {
            //Findet die zum Purchase zugehörige TicketMeta
            if (meta.getPurchaseId().equals(purchaseId)) {
                //read latest meta from database first which may contain actions
                BaseTicketMeta latestMetaFromDatabase = new TicketMetaPeer(DatabaseProvider.getInstance(getActivity())).getTicketById(purchaseId);
                if (latestMetaFromDatabase != null && latestMetaFromDatabase.getTicketActions() != null) {
                    meta.setTicketActions(latestMetaFromDatabase.getTicketActions());
                }

                // A finished download leaves template true, loading false and error false.
                meta.setTemplate(true);
                meta.setLoading(false);
                meta.setDownloadError(false);

                //Notify List
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                    repostRefreshRunnable();
                }

                //Informs the User that the Download is finished
                if (BackendManager.getActiveBackend().hasFeatureTicketNotifications()) {
                    TicketNotifier.getInstance(getActivity()).sendNotification(meta);
                }

                break;

            }
        }
    }

    @Override
    public void onTicketDownloadStarted(String purchaseId) {
        if (getContext() != null) {
            // The progress bar is shown even when no meta in the list matches the purchase id.
            updateProgressBar(true, getString(R.string.dialog_purchase_Confirmation_message));
        }

        for (BaseTicketMeta meta : mMetas) {
            //Find current purchaseId in List of Peers
            if ((meta != null) && meta.getPurchaseId().equals(purchaseId)) {
                //mark meta as in a download process.
                meta.setTemplate(false);
                meta.setLoading(true);
                meta.setDownloadError(false);

                //Notify List
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                    repostRefreshRunnable();
                }

                //Exit
                break;
            }
        }
    }

    @Override
    public void onTicketListLoaded(@NonNull List<BaseTicketMeta> tickets) {
        // Replaces the list contents even without a view; the UI is updated only while the adapter
        // exists.
        mMetas.clear();
        mMetas.addAll(filterTickets(tickets));

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
            repostRefreshRunnable();
            updateFooter();
            // The only place the swipe-to-refresh spinner is stopped.
            mSwipeRefreshTicketListViewLayout.setRefreshing(false);
        }
    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds) {

    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> ticketIds) {

    }

    @Override
    public void onTicketMetaDownloadStarted(int count) {

    }

    @Override
    public void onTicketMetaDownloadStopped() {

    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        // Sync results update only the footer; list contents change through onTicketChange.
        updateFooter();
    }

    @Override
    public void onTicketSyncFinished(boolean changed) {
        updateFooter();
    }

    @Override
    public void onUserLoggedIn() {

    }

    @Override
    public void onUserLoggedOut() {
        // Reloads on the UI thread so that filterTickets reads the new auth type and drops tickets
        // that are not anonymous.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadTicketsFromDatabase();
            }
        });
    }

    /**
     * Redraws the current data without reloading it or rescheduling the timed redraw.
     */
    public void refresh() {
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the flag, which applies at once only while the fragment is visible and otherwise at
     * the next onCreateView.
     */
    public void setVisible(boolean show) {
        this.show = show;

        if (isVisible()) {
            if (show) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void showExternalProductFragment(ExternalProductFragment fragment) {
        // Product screens go through the pager fragment's fragment manager, while receipts use its
        // startFragment.
        getPagerFragment().getEosFragmentManager().performFragmentTransaction(fragment, "ExternalProductFragment");
    }

    @Override
    public void showProductFragment(ProductFragment fragment) {
        getPagerFragment().getEosFragmentManager().performFragmentTransaction(fragment, "ProductFragment");
    }

    @Override
    public void showReceiptFragment(ReceiptFragment fragment) {
        getPagerFragment().startFragment(fragment, "ReceiptFragment");
    }
}
