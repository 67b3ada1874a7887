/*
 * Shows each stored season ticket as a row with its name and a product description. Tapping a row
 * opens the ticket for editing, and a long press offers deletion. The ticket and product lists are
 * stored as the references passed in, with no copy, so later changes by the owner show up after a
 * notify call. Deletion removes a ticket from the list only after the remote storage confirms it.
 */
package de.rendavia.mticket.fragment.seasonticketmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.ProductDescriptionAssembler;
import de.rendavia.mticket.model.seasonticket.SeasonTicket;
import de.rendavia.mticket.peer.product.ProductRepository;
import de.rendavia.mticket.peer.product.StorableProductRepository;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.tickeos.mobile.android.R;

import java.util.List;

class SeasonTicketAdapter extends RecyclerView.Adapter<SeasonTicketAdapter.ViewHolder> {

    private static final String TAG = "SeasonTicketAdapter";

    /**
     * The same list object the caller passed in; removals made here are also seen by its owner.
     */
    private final List<SeasonTicket> mSeasonTickets;
    /**
     * May be null; isProductExisting treats null as having no products.
     */
    private final List<BaseProduct> mProducts;
    private final BaseFragment mFragment;
    private final Context mContext;

    public SeasonTicketAdapter(BaseFragment fragment, List<SeasonTicket> seasonTickets, List<BaseProduct> products) {
        mFragment = fragment;
        mContext = fragment.getContext();
        mSeasonTickets = seasonTickets;
        mProducts = products;
    }

    /**
     * Asks for confirmation and names the ticket in the message. The negative button has no
     * listener and only closes the dialog.
     */
    private void deleteItem(SeasonTicket seasonTicket) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(String.format(mContext.getString(R.string.tickeos_seasonticket_confirm_delete_message),
                seasonTicket.getConfig().getSeasonTicketName()));

        builder.setPositiveButton(mContext.getString(R.string.dialog_delete), (dialog, which) ->
                TickeosLibrary.deleteFromCustomerStorage(mContext, "season_ticket",
                        seasonTicket.getGuid(), new DeleteStorageCallback() {

                            @Override
                            public void onDeleted(int affected) {
                                // The local list drops the ticket only when exactly one stored
                                // item was deleted. Any other count keeps the row, but the list is
                                // still refreshed.
                                if (affected == 1) {
                                    mSeasonTickets.remove(seasonTicket);
                                }
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onError(HttpResponseStatus httpResponseStatus) {
                                CustomErrorDialog.build(mContext, httpResponseStatus).create().show();
                            }
                        }));

        builder.setNegativeButton(mContext.getString(R.string.dialog_cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fetches the ticket's product by identifier and, once it loads, opens StorableProductFragment
     * with the product, the ticket configuration and its guid, so the existing entry can be
     * edited. A load error shows an error dialog instead.
     */
    private void editItem(SeasonTicket seasonTicket) {
        StorableProductRepository repo = new StorableProductRepository(mContext);
        repo.getProduct(seasonTicket.getConfig().getProductIdentifier(), new ProductRepository.ProductRepositoryCallback<BaseProduct>() {

            @Override
            public void onProductError(HttpResponseStatus httpResponseStatus) {
                CustomErrorDialog.build(mContext, httpResponseStatus).create().show();
            }

            @Override
            public void onProductLoaded(BaseProduct product) {
                Bundle bundle = new Bundle();

                bundle.putParcelable(StorableProductFragment.ARG_PRODUCT, product);
                bundle.putParcelable(StorableProductFragment.ARG_SEASON_TICKET_CONFIG, seasonTicket.getConfig());
                bundle.putString(StorableProductFragment.ARG_GUID, seasonTicket.getGuid());

                Fragment fragment = new StorableProductFragment();
                fragment.setArguments(bundle);
                mFragment.getEosFragmentManager().performFragmentTransaction(fragment,
                        "ProductFragment");
            }
        });
    }

    private String getDescription(SeasonTicket seasonTicket) {
        return ProductDescriptionAssembler.getDescription(mContext, seasonTicket.getConfig(), mProducts);
    }

    /**
     * Linear scan comparing product identifiers. It returns false when there is no product list or
     * no match.
     */
    private boolean isProductExisting(SeasonTicket seasonTicket) {
        if (mProducts == null) return false;

        for (BaseProduct product : mProducts) {
            if (product.getProductIdentifier().equals(
                    seasonTicket.getConfig().getProductIdentifier())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getItemCount() {
        return mSeasonTickets.size();
    }

    @Override
    public void onBindViewHolder(@NonNull SeasonTicketAdapter.ViewHolder holder, int position) {
        SeasonTicket seasonTicket = mSeasonTickets.get(position);

        // A tap opens the editor only when the ticket's product is in the list. Otherwise the
        // listener is cleared, so a recycled row does not keep a listener from the ticket it
        // showed before.
        if (isProductExisting(seasonTicket)) {
            holder.row.setOnClickListener(view -> editItem(seasonTicket));
        } else {
            holder.row.setOnClickListener(null);
        }

        holder.row.setOnLongClickListener(view -> {
            deleteItem(seasonTicket);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });

        holder.name.setText(seasonTicket.getConfig().getSeasonTicketName());
        holder.description.setText(getDescription(seasonTicket));
    }

    @NonNull
    @Override
    public SeasonTicketAdapter.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_season_ticket_row, parent, false);
        return new SeasonTicketAdapter.ViewHolder(view);
    }

    /**
     * Looks up the row container and its two text views once per inflated row, so binding can
     * reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewGroup row;
        public TextView name;
        public TextView description;

        public ViewHolder(View itemView) {
            super(itemView);
            this.row = (ViewGroup) itemView.findViewById(R.id.tickeos_season_ticket_row);
            this.name = (TextView) itemView.findViewById(R.id.tickeos_season_ticket_name);
            this.description = (TextView) itemView.findViewById(R.id.tickeos_season_ticket_description);
        }
    }
}
