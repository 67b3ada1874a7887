/*
 * Binds favorites to list rows that show the favorite's name and, when a summary can be built from
 * the favorite, a description line. Rows are recycled through a view holder stored in each row's
 * tag, and the drag-and-reorder behaviour comes from the base adapter.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.model.SummaryResult;
import de.rendavia.mticket.model.product.BaseFavorite;
import de.rendavia.mticket.view.draggablelistview.DraggableArrayAdapter;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;

/**
 * Adapter which shows {@link BaseFavorite} entries as a list.
 *
 * @see FavoriteListFragment
 */
public class FavoriteListAdapter extends DraggableArrayAdapter<BaseFavorite> {


    public static final String NAME = "name";


    public FavoriteListAdapter(Context context, ArrayList<BaseFavorite> list) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BaseFavorite favorite = getItem(position);

        FavoriteViewHolder holder;
        // A null view means there is no row to recycle, so a new row is inflated and its text
        // views are cached in a holder; otherwise the cached holder is reused.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_favoritelist_row, parent, false);
            holder = new FavoriteViewHolder();
            holder.name = view.findViewById(R.id.tickeos_fav_name);
            holder.description = view.findViewById(R.id.tickeos_fav_description);
            view.setTag(holder);
        } else {
            holder = (FavoriteViewHolder) view.getTag();
        }

        if (favorite != null && holder != null) {
            holder.name.setText(favorite.getFavoriteName());
            if (holder.description != null) {
                SummaryResult summaryResult = SummaryResult.fromBaseFavorite(favorite);
                if (summaryResult != null && summaryResult.getSummaryString() != null) {
                    holder.description.setText(summaryResult.getSummaryString());
                    holder.description.setVisibility(View.VISIBLE);
                } else {
                    // Hidden with GONE so that a recycled row which showed a description before
                    // does not keep the old text and takes no space.
                    holder.description.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    /**
     * ViewHolder which hold the {@link BaseFavorite}'s view's sub-views.
     */
    private class FavoriteViewHolder {
        TextView name;
        TextView description;
    }
}
