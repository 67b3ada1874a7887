/*
 * Lists the user's credits and their products, reloading them in a chain of asynchronous steps. A
 * reload is triggered on resume, on ticket change, and on login or logout, and it first loads the
 * category tree. That callback clears the credit and product lists and, for a registered user,
 * loads credits from the database. The credits callback gathers their product identifiers and
 * loads those products. The lists are the same objects handed to CreditListAdapter, so they are
 * filled in place and the adapter is notified once products arrive; clicks go to
 * CreditClickedHandler with the loaded product and whether the category tree contains it.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.TickeosLibraryTicketSyncEventListener2;
import de.rendavia.mticket.buyticket.dashboard.CreditsDBTask;
import de.rendavia.mticket.buyticket.dashboard.CreditsLoadedCallback;
import de.rendavia.mticket.buyticket.dashboard.ProductListByIdentifierListCallback;
import de.rendavia.mticket.buyticket.dashboard.ProductListByIdentifierListDbTask;
import de.rendavia.mticket.buyticket.product.CreditClickedHandler;
import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeAsyncTask;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeCallback;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.MobileShopSession;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class CreditListFragment extends PageFragment implements
        TickeosLibraryLoginEventListener,
        TickeosLibraryTicketSyncEventListener2,
        CategoryTreeCallback,
        CreditsLoadedCallback,
        ProductListByIdentifierListCallback,
        SwipeRefreshLayout.OnRefreshListener,
        CreditListAdapter.OnCreditClickListener {
    private static final String TAG = "CreditListFragment";

    private CreditListAdapter mListAdapter;

    private SwipeRefreshLayout mSwipeRefreshTicketListViewLayout;

    /**
     * These three lists are shared with the adapter by reference; replace their contents, never
     * the list objects, or the adapter keeps showing the old ones.
     */
    private ArrayList<CreditInfo> mCredits = new ArrayList<>();
    private ArrayList<BaseProduct> mCreditProducts = new ArrayList<>();
    private List<TreeNode> mCategoryTree = new ArrayList<>();

    // Db
    private AsyncTask<?, ?, ?> mCreditsDbTask;
    private AsyncTask<?, ?, ?> mProductListDbTask;

    public CreditListFragment() {
        super();
    }

    private void invalidateList() {
        // Only a resumed fragment starts a reload; onResume calls this again, so changes made
        // while paused are picked up on return.
        if (isResumed()) {
            new CategoryTreeAsyncTask(this, getContext()).execute();
        }
    }

    private void loadCreditsFromDatabase() {
        // Load updated credits from DB
        if (mCreditsDbTask != null) {
            // Cancels the earlier credits load before starting a new one, so only the latest task
            // is tracked.
            mCreditsDbTask.cancel(true);
        }

        // Without a context, as after detach, no task starts and the list keeps its cleared state.
        if (getContext() != null) {
            mCreditsDbTask = new CreditsDBTask(this, getContext()).execute();
        }
    }

    private void loadProductsFromDb(List<ProductIdentifier> productIds) {
        // Load updated Products from DB
        if (mProductListDbTask != null) {
            mProductListDbTask.cancel(true);
        }

        if (getContext() != null) {
            mProductListDbTask = new ProductListByIdentifierListDbTask(this, getContext(), productIds).execute();
        }
    }

    public CreditListFragment(TicketListTabId tabId) {
        super(tabId);
    }

    @Override
    protected CharSequence getEmptyViewText() {
        // The two strings are appended with no separator between them.
        CharSequence fetchText = getText(R.string.ticketlist_empty_credit);
        CharSequence hintText = getText(R.string.ticketlist_empty_hint_credit);
        SpannableStringBuilder textToShow = new SpannableStringBuilder();
        textToShow.append(fetchText);
        textToShow.append(hintText);
        return textToShow;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and removed in onDetach, so events arrive only while attached.
        TickeosLibraryInternal.addLoginEventListener(this);
        TickeosLibraryInternal.addTicketSyncEventListener(this);
    }

    @Override
    public void onCategoryLoadedFromSharedPrefs(List<TreeNode> categories) {
        // Filled in place, since the adapter holds this same list.
        mCategoryTree.clear();
        mCategoryTree.addAll(categories);

        // Both lists are emptied before the reload, since onCreditsLoaded and onProductsLoaded
        // only append; otherwise entries from the previous load would stay alongside the new ones.
        mCredits.clear();
        mCreditProducts.clear();

        // Only a registered user has credits loaded; for anyone else the list stays empty.
        if (MobileShopSession.isCurrentAuthTypeRegistered(getContext())) {
            loadCreditsFromDatabase();
        } else if (mListAdapter != null) {
            // No products will load, so the refresh spinner stops here.
            mSwipeRefreshTicketListViewLayout.setRefreshing(false);
        }

        // mListAdapter is non-null only between onCreateView and onDestroyView, so the views exist
        // here.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
            updateFooter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        RecyclerView listView = v.findViewById(R.id.tickeos_ticketlist_listview);

        mSwipeRefreshTicketListViewLayout = v.findViewById(R.id.tickeos_swipe_to_refresh_ticketlist_layout);
        mSwipeRefreshTicketListViewLayout.setColorSchemeColors(EosViewUtils.getThemeColor(getContext(), R.attr.tickeos_primary_color));
        mSwipeRefreshTicketListViewLayout.setOnRefreshListener(this);

        // A new adapter is built for each view around the same lists, so data loaded while the
        // view was gone appears at once.
        mListAdapter = new CreditListAdapter(mCredits, mCreditProducts, mCategoryTree, this);
        listView.setAdapter(mListAdapter);
        listView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        return v;
    }

    @Override
    public void onCreditClick(BaseProduct product) {
        // Looks up the loaded product by identifier; clickedProduct stays null when none matches,
        // and a credit without a loaded product is not purchasable.
        BaseProduct clickedProduct = null;
        // The search stops at the first match, so with duplicate identifiers the earliest product
        // is used, whereas the adapter's row binding keeps the last.
        for (BaseProduct p : mCreditProducts) {
            if (product != null && p.getProductIdentifier().equals(product.getProductIdentifier())) {
                clickedProduct = p;
                break;
            }
        }

        // Purchasability comes from the clicked product's identifier checked against the category
        // tree, independent of whether the lookup above found a match.
        boolean purchasable = product != null && CategoryTreeHelper.hasProduct(mCategoryTree, product.getProductIdentifier());
        // The activity is cast to TickeosActivity, so this fragment must be hosted by one.
        CreditClickedHandler.onCreditClicked(purchasable, clickedProduct, (TickeosActivity) getActivity());
    }

    @Override
    public void onCreditsLoaded(List<CreditInfo> credits) {
        // Appended to the list cleared in onCategoryLoadedFromSharedPrefs; credits with no product
        // identifier are kept but add no product to load.
        mCredits.addAll(credits);

        ArrayList<ProductIdentifier> productIds = new ArrayList<>();

        // Load products belonging to these credits
        for (CreditInfo p : mCredits) {
            if (p.getProductIdentifier() != null) {
                productIds.add(p.getProductIdentifier());
            }
        }

        // An empty id list still starts the load; the list is refreshed only in onProductsLoaded.
        loadProductsFromDb(productIds);
    }

    @Override
    public long getNextTicketChangeDate() {
        // Credits have no time-based change, so no timed update is scheduled.
        return TIME_INFINITE;
    }

    @Override
    public void onDestroyView() {
        // Cleared so later callbacks, which check mListAdapter, do not touch the destroyed views.
        mListAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        TickeosLibraryInternal.removeLoginEventListener(this);
        TickeosLibraryInternal.removeTicketSyncEventListener(this);
        super.onDetach();
    }

    @Override
    public void onProductsLoaded(List<BaseProduct> productList) {
        // Final step of the reload: products are appended, and the list, footer and
        // pull-to-refresh spinner are updated only while the view exists.
        mCreditProducts.addAll(productList);

        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
            updateFooter();
            mSwipeRefreshTicketListViewLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        // Refreshing is delegated to the parent pager; the swipe spinner is stopped in
        // onProductsLoaded or, for an unregistered user, in onCategoryLoadedFromSharedPrefs.
        if (getPagerFragment() != null) {
            getPagerFragment().onSwipeToRefresh();
        }
    }

    @Override
    public void onTicketMetaDownloadStarted(int count) {

    }

    @Override
    public void onTicketMetaDownloadFinished(List<String> ticketIds) {

    }

    @Override
    public void onTicketMetaDownloadStopped() {

    }

    @Override
    public void onTicketMetaDownloadFailed(HttpResponseStatus status, List<String> ticketIds) {

    }

    @Override
    public void onResume() {
        super.onResume();

        invalidateList();
    }

    @Override
    public void onTicketChange() {
        invalidateList();
    }

    @Override
    public void onTicketSyncFinished(boolean changed) {
        // A finished or failed sync only refreshes the last-updated footer; the credit list itself
        // is reloaded on ticket change, login and logout.
        updateFooter();
    }

    @Override
    public void onTicketSyncFailed(HttpResponseStatus status) {
        updateFooter();
    }

    @Override
    public void onUserLoggedIn() {
        invalidateList();
    }

    @Override
    public void onUserLoggedOut() {
        invalidateList();
    }
}
