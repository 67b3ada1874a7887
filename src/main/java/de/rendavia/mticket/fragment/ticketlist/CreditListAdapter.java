/*
 * Shows one row per credit in a RecyclerView, pairing each CreditInfo with the BaseProduct that
 * has the same product identifier. The adapter keeps the lists it is given rather than copies, so
 * the owner changes their contents in place and then calls notifyDataSetChanged. Each row is bound
 * through CreditListViewHolderInterface. A row click goes from the holder back to the adapter as
 * CreditItemClickCallback, which forwards it to the OnCreditClickListener. Rows whose product is
 * missing or absent from the category tree get an info badge with a not-purchasable hint.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.model.credit.CreditInfo;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeHelper;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class CreditListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CreditItemClickCallback {
    private final ArrayList<CreditInfo> mCreditList;
    private final List<BaseProduct> mProductList;
    private final List<TreeNode> mCategoryTree;
    private final OnCreditClickListener mListener;

    public CreditListAdapter(ArrayList<CreditInfo> credits, List<BaseProduct> credit_products, List<TreeNode> categoryTree, OnCreditClickListener listener) {
        mProductList = credit_products;
        mCreditList = credits;
        mCategoryTree = categoryTree;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mCreditList != null ? mCreditList.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A position past the end of the list binds nothing and leaves the holder as it was.
        if (mCreditList.size() > position) {
            CreditInfo credit = mCreditList.get(position);
            BaseProduct product = null;

            // Linear search with no break, so if several products share the credit's identifier
            // the last one wins; product stays null when none matches, which bind treats as not
            // purchasable.
            for (BaseProduct p : mProductList) {
                if (p.getProductIdentifier().equals(credit.getProductIdentifier())) {
                    product = p;
                }
            }

            // Only holders implementing the bind interface are filled; onCreateViewHolder always
            // creates CreditListViewHolder, which does.
            if (holder instanceof CreditListViewHolderInterface) {
                ((CreditListViewHolderInterface) holder).bind(this, credit, product, mCategoryTree);
            }
        }
    }

    @Override
    public void onClick(BaseProduct product) {
        // Forwards the holder's click to the listener given to the constructor, so that listener
        // must be non-null for clicks to work.
        mListener.onCreditClick(product);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself; the same
        // layout serves every view type.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tickeos_row_credit, parent, false);
        return new CreditListViewHolder(view);
    }

    interface CreditListViewHolderInterface {
        void bind(CreditItemClickCallback contract, CreditInfo credit, BaseProduct product, List<TreeNode> categoryTree);
    }

    public static class CreditListViewHolder extends RecyclerView.ViewHolder implements CreditListViewHolderInterface {
        /**
         * The last bound credit and product, compared by identity to skip rebinding identical
         * data; the click listener reads mProduct at click time, so it sees the most recently
         * bound product.
         */
        private CreditInfo mCreditInfo;
        private BaseProduct mProduct;
        private TextView mTvLeft;
        private TextView mTvRight;
        private TextView mTvDescription;

        CreditListViewHolder(@NonNull View itemView) {
            super(itemView);
            mTvLeft = itemView.findViewById(R.id.tickeos_credit_list_entry_name);
            mTvRight = itemView.findViewById(R.id.tickeos_credit_list_entry_price);
            mTvDescription = itemView.findViewById(R.id.tickeos_credit_list_entry_description);
        }

        @Override
        public void bind(final CreditItemClickCallback contract, CreditInfo credit, BaseProduct product, List<TreeNode> categoryTree) {
            // Avoid re-setting unchanged content
            if (mCreditInfo == credit && mProduct == product) {
                return;
            }

            mCreditInfo = credit;
            mProduct = product;

            mTvLeft.setText(mCreditInfo.getName());
            mTvRight.setText(mCreditInfo.getCreditText());

            CharSequence description = mCreditInfo.getDescription();

            // Only credits tied to a product identifier get the purchasability check and a click
            // listener; other credits show just their own description.
            if (mCreditInfo.getProductIdentifier() != null) {
                // The hint replaces the description when no product was matched or when the
                // category tree does not contain it.
                if (mProduct == null || !CategoryTreeHelper.hasProduct(categoryTree, mProduct.getProductIdentifier())) {
                    CharSequence additionalInfo;

                    // A product that exists but is purchasable via timetable gets the timetable
                    // hint; a missing product gets the general hint.
                    if (mProduct != null && mProduct.isPurchasableViaTimetable()) {
                        additionalInfo = itemView.getContext().getText(R.string.tickeos_credit_notpurchasable_timetable_hint);
                    } else {
                        additionalInfo = itemView.getContext().getText(R.string.tickeos_credit_notpurchasable_hint);
                    }
                    // The first three characters, "(i)", are a placeholder that the ImageSpan
                    // below draws over with the info badge; the space after them stays as text.
                    SpannableString additionalInfoString = new SpannableString("(i) " + additionalInfo);
                    Drawable drawable = ContextCompat.getDrawable(itemView.getContext(),
                            R.drawable.tickeos_ic_badge_info);
                    // Bounds must be set before wrapping the drawable, or it keeps empty bounds
                    // and the badge would not show; here it is a square with the badge dimension
                    // as its side.
                    int size = itemView.getContext().getResources().getDimensionPixelSize(R.dimen.tickeos_text_badge_size);
                    drawable.setBounds(0, 0, size, size);
                    ImageSpan span = new ImageSpan(drawable);
                    additionalInfoString.setSpan(span, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    description = additionalInfoString;
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contract.onClick(mProduct);
                    }
                });
            }

            // A description that isGraphic rejects is cleared and its view set to GONE, so the row
            // takes no space for it.
            if (StringUtils.isGraphic(description)) {
                mTvDescription.setText(description);
                mTvDescription.setVisibility(View.VISIBLE);
            } else {
                mTvDescription.setText("");
                mTvDescription.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Implemented by the owner of the list to react to a row click; product may be null when the
     * credit's product was not loaded.
     */
    public interface OnCreditClickListener {
        /**
         * Called when a credit row has been clicked
         */
        void onCreditClick(BaseProduct product);
    }
}
