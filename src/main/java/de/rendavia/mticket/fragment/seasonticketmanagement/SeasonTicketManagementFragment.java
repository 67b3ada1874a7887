/*
 * Lists the user's stored season tickets and offers an add button that opens the storable product
 * list. onStart reads the tickets from customer storage every time. It loads products only until a
 * storable product response has arrived, using two independent requests that both append to one
 * shared product list. The adapter receives this fragment's own ticket and product lists, so each
 * load changes those lists in place and then calls notifyDataSetChanged.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.buyticket.productlist.ProductListFragment;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.seasonticket.SeasonTicket;
import de.rendavia.mticket.model.seasonticket.SeasonTicketConfig;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.peer.product.ProductRepository;
import de.rendavia.mticket.peer.product.StorableProductRepository;
import de.rendavia.mticket.peer.product.TickeosProductRepository;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.product.ProductEndpointResponse;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class SeasonTicketManagementFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "SeasonTicketManagementFragment";

    private RecyclerView mRecyclerView;
    private SeasonTicketAdapter mAdapter;
    private TextView mEmptyView;

    /**
     * Shared with the adapter by reference, so they are cleared and filled in place and never
     * replaced.
     */
    private List<SeasonTicket> mSeasonTickets = new ArrayList<>();
    private List<BaseProduct> mProducts = new ArrayList<>();
    /**
     * Set only when storable products load successfully. It is handed to the product list on add,
     * and while it is null onStart reloads products.
     */
    private ProductEndpointResponse mStorableProductResponse;
    private StorableProductRepository mStorableProductRepo;

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    /**
     * Empties the shared list first, then starts both loads. Each load appends its own results
     * whenever it returns.
     */
    private void loadAllProducts() {
        mProducts.clear();
        loadStorableProducts();
        loadProducts();
    }

    /**
     * Appends all general products, which the adapter uses for descriptions and the edit check. An
     * error shows a dialog but leaves the progress bar and button alone.
     */
    private void loadProducts() {
        TickeosProductRepository tickeosProductRepo = new TickeosProductRepository(getContext());
        tickeosProductRepo.getProducts(new ProductRepository.ProductRepositoryCallback<List<BaseProduct>>() {

            @Override
            public void onProductError(HttpResponseStatus httpResponseStatus) {
                CustomErrorDialog.build(getContext(), httpResponseStatus).create().show();
            }

            @Override
            public void onProductLoaded(List<BaseProduct> products) {
                mProducts.addAll(products);

                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadSeasonTickets(@NonNull Context context) {
        updateProgressBar(true, getString(R.string.progress_productlist_load));

        // Rebuilds the list from the "season_ticket" storage area: each item's key becomes the
        // guid and its value is parsed as JSON into the configuration.
        TickeosLibrary.getFromCustomerStorage(context, "season_ticket", storage -> {
            mSeasonTickets.clear();

            for (StorageItem item : storage.getStorageItems()) {
                SeasonTicket seasonTicket = new SeasonTicket();

                seasonTicket.setGuid(item.getKey());
                seasonTicket.setConfig(SeasonTicketConfig.fromJson(item.getValue()));

                mSeasonTickets.add(seasonTicket);
            }

            // Shows either the list or the empty text, depending on whether any ticket was read.
            if (mSeasonTickets.isEmpty()) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
            }
            else {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }

            mAdapter.notifyDataSetChanged();

            updateProgressBar(false, "");
        });
    }

    private void loadStorableProducts() {
        updateProgressBar(true, getString(R.string.progress_productlist_load));
        // The add button stays disabled until the storable product response arrives, because
        // onClick passes that response on to the product list.
        getNavigationController().setButtonEnabled(false);

        if (mStorableProductRepo == null) {
            mStorableProductRepo = new StorableProductRepository(getContext());
        }

        mStorableProductRepo.getProductEndpointResponse(new ProductRepository.ProductRepositoryCallback<ProductEndpointResponse>() {

            @Override
            public void onProductError(HttpResponseStatus httpResponseStatus) {
                updateProgressBar(false, "");
                // After an error the button stays disabled and the response stays null, so the
                // next onStart tries again.
                getNavigationController().setButtonEnabled(false);

                CustomErrorDialog.build(getContext(), httpResponseStatus).create().show();
            }

            @Override
            public void onProductLoaded(ProductEndpointResponse response) {
                mStorableProductResponse = response;
                mProducts.addAll(response.getProducts());

                mAdapter.notifyDataSetChanged();

                updateProgressBar(false, "");
                getNavigationController().setButtonEnabled(true);
            }
        });
    }

    private void showProductList(ProductEndpointResponse storableProductResponse) {
        // Adds origin "direct" to the arguments bundle returned by initArguments before switching
        // to the product list.
        BaseFragment productListFragment = new ProductListFragment(storableProductResponse);
        Bundle fragmentArguments = productListFragment.initArguments();
        fragmentArguments.putString("origin", "direct");
        getEosFragmentManager().performFragmentTransaction(productListFragment,
                "ProductListFragment");
    }

    @Override
    public void onClick(View view) {
        // Clears focus from whatever view holds it before tracking the add tap and opening the
        // product list.
        if (getActivity() != null) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null)
                currentFocus.clearFocus();
        }

        String label = getString(R.string.tickeos_tracking_season_ticket_management_add);
        Tracking.getTracker().trackButtonEvent(label);

        showProductList(mStorableProductResponse);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_season_ticket_management,
                container, false);

        mProgressbarHorizontal = (RelativeLayout) view
                .findViewById(R.id.progressbar_horizontal);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.tickeos_season_ticket_recycler);
        // Tells the RecyclerView that changes to its items do not change its own size.
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);
        layoutManager.scrollToPosition(0);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter gets this fragment's own lists, so later loads only need
        // notifyDataSetChanged.
        mAdapter = new SeasonTicketAdapter(this, mSeasonTickets, mProducts);
        mRecyclerView.setAdapter(mAdapter);

        mProgressbarText = (TextView) view.findViewById(R.id.progressbar_text);
        mEmptyView = (TextView) view.findViewById(R.id.tickeos_season_ticket_empty);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tickets are reread on every start. Products are fetched only while no storable response
        // has been stored.
        if (getContext() != null) {
            loadSeasonTickets(getContext());
        }

        if (mStorableProductResponse == null) {
            loadAllProducts();
        }
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().setHeadline(R.string.headline_season_ticket_management);
        // Registers this fragment as the click listener for the navigation button, which is
        // enabled only once storable products have loaded.
        getNavigationController().updateButton(getString(R.string.season_ticket_management_add), this);
        getNavigationController().show();
    }
}
