/*
 * Shows ticket metadata in a RecyclerView using a single row layout. onCreateViewHolder inflates
 * the row and gives each holder the claim callback passed to the adapter. onBindViewHolder looks
 * up the item by position and passes it, the row callback and the tracking ident to bind, which
 * builds a TicketViewHolder over the row view through TicketRowHelper and fills it.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.ticket.ClaimTicketCallback;
import de.tickeos.mobile.android.R;

import java.util.List;

public class TicketListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

  private static final String TAG = "TicketListAdapter";

    /**
     * May be null, in which case the adapter reports no items.
     */
    private List<BaseTicketMeta> mTicketMetaList;
  private String mTrackingIdent;
  private final TicketViewHolderCallback mTicketViewHolderCallback;
  private final ClaimTicketCallback mClaimTicketCallback;

  public TicketListAdapter(List<BaseTicketMeta> ticketList, String trackingIdent,
                           TicketViewHolderCallback ticketViewHolderCallback, ClaimTicketCallback claimTicketCallback) {
    mTicketMetaList = ticketList;
    mTrackingIdent = trackingIdent;
    mTicketViewHolderCallback = ticketViewHolderCallback;
    mClaimTicketCallback = claimTicketCallback;
  }

  /**
   * Binding goes through this interface, so onBindViewHolder leaves any holder that does not
   * implement it untouched.
   */
  interface TicketListViewHolderInterface {
    void bind(TicketViewHolderCallback ticketViewHolderCallback, BaseTicketMeta ticketMeta, String trackingIdent);
  }

  public static class TicketListViewHolder extends RecyclerView.ViewHolder implements TicketListViewHolderInterface {

    private ClaimTicketCallback claimTicketCallback;

    TicketListViewHolder(@NonNull View itemView, ClaimTicketCallback claimTicketCallback) {
      super(itemView);
      this.claimTicketCallback = claimTicketCallback;
    }

    @Override
    public void bind(TicketViewHolderCallback ticketViewHolderCallback, BaseTicketMeta ticketMeta, String trackingIdent) {
      // The helper's holder is built from the row view on every bind; a null result or a null
      // ticket leaves the row's contents as they were.
      TicketViewHolder ticketViewHolder = TicketRowHelper.createViewHolder(itemView, ticketViewHolderCallback);
      if (ticketMeta != null && ticketViewHolder != null) {
        TicketRowHelper.updateViewHolder(itemView.getContext(), ticketViewHolder, ticketMeta, trackingIdent, claimTicketCallback);
      }
    }
  }

  @Override
  public int getItemCount() {
    // A null list counts as empty, so RecyclerView has no position to bind.
    if (mTicketMetaList != null) {
      return mTicketMetaList.size();
    } else {
      return 0;
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // RecyclerView only binds positions below getItemCount, so this lookup stays within the list.
    BaseTicketMeta ticketMeta = mTicketMetaList.get(position);
    if (holder instanceof TicketListViewHolderInterface) {
      ((TicketListViewHolderInterface) holder).bind(mTicketViewHolderCallback, ticketMeta, mTrackingIdent);
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row itself; passing the parent still
    // lets the row's layout params be resolved.
    View viewHolderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_ticketlist_row, parent, false);
    return new TicketListViewHolder(viewHolderView, mClaimTicketCallback);
  }
}
