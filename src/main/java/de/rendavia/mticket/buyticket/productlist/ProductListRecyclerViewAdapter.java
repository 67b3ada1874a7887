/*
 * Shows one level of the category tree as rows, choosing a category row, a product row or an empty
 * placeholder from each node's runtime class. Each bound holder sets a row click listener that
 * calls back into the adapter's onClick. That method forwards a category as (category, false) to
 * the level callback; for a product, it first sends (null, true) and then notifies the product
 * callback. A reversed flag picks the slide direction of the animation played on every bind. Any
 * click resets the flag to false, while setReversed sets it from outside. The node list is
 * supplied by setCategoryTreeLevel and emptied by clearList.
 */
package de.rendavia.mticket.buyticket.productlist;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.FormatUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.model.product.category_tree.CategoryTreeNode;
import de.rendavia.mticket.model.product.category_tree.ProductTreeNode;
import de.rendavia.mticket.model.product.category_tree.TreeNode;
import de.rendavia.mticket.model.product.category_tree.app_models.Category;
import de.tickeos.mobile.android.R;

import java.util.Collections;
import java.util.List;

public class ProductListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickCallback {

    /**
     * View type codes returned by getItemViewType; any node that is neither a category nor a
     * product gets -1 instead.
     */
    private final static int PRODUCT_VIEW_TYPE  = 0;
    private final static int CATEGORY_VIEW_TYPE = 1;


    /**
     * True makes rows slide in from the left, false from the right; read at bind time, so it
     * affects only rows bound after it changes.
     */
    private       boolean              reversed                    = false;
    /**
     * Held by reference, not copied: clearList empties the caller's list object. Null until first
     * set; getItemCount reports 0 then, so the position-based methods are not called.
     */
    private List<TreeNode> categoryTreeLevel;
    private final ProductClickCallback mProductClickCallback;
    private       CategoryLevelUpdateCallback mCategoryLevelUpdateCallback;

    ProductListRecyclerViewAdapter(ProductClickCallback productClickCallback, CategoryLevelUpdateCallback categoryLevelUpdateCallback) {
        mProductClickCallback = productClickCallback;
        mCategoryLevelUpdateCallback = categoryLevelUpdateCallback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view;

        if(viewType == PRODUCT_VIEW_TYPE) {
            // The product row layout is looked up by name in the app's package at runtime;
            // getIdentifier returns 0 when no such layout exists, and inflating 0 throws.
            int elementSwitchID = parent.getResources()
                    .getIdentifier("fragment_productlist_row", "layout", parent.getContext().getPackageName());
            view = layoutInflater.inflate(elementSwitchID, parent, false);
            return new ProductViewHolder(view);

        } else if(viewType == CATEGORY_VIEW_TYPE){
            view = layoutInflater.inflate(R.layout.fragment_productlist_category_row_button, parent, false);
            return new CategoryViewHolder(view);
        }
        else{
            // Reached for the -1 view type; the empty layout and a holder whose bind does nothing
            // give an inert row.
            view = layoutInflater.inflate(R.layout.empty_layout, parent, false);
            return new OtherViewHolder(view);
        }


    }

    void clearList() {
        if (categoryTreeLevel != null) {
            // Clearing in place empties the same list the caller passed to setCategoryTreeLevel.
            categoryTreeLevel.clear();
        } else {
            // With no list yet, an immutable empty list is stored, so getItemCount reports 0.
            categoryTreeLevel = Collections.emptyList();
        }

        // Full refresh, since the adapter keeps no diff of the old and new contents.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categoryTreeLevel != null ? categoryTreeLevel.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a CategoryTreeNode at position 0 yields CATEGORY_VIEW_TYPE (1), so
        // onCreateViewHolder builds a CategoryViewHolder for it.
        TreeNode treeNode = categoryTreeLevel.get(position);
        if(treeNode instanceof CategoryTreeNode){
            return CATEGORY_VIEW_TYPE;
        }else if(treeNode instanceof ProductTreeNode){
            return PRODUCT_VIEW_TYPE;
        }
        // Any other node subtype, or a null entry, yields -1 and is routed to OtherViewHolder.
        return -1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        TreeNode treeNode = categoryTreeLevel.get(position);

        // Every holder created here implements the interface, and the adapter itself is passed as
        // the click callback, so row clicks end in onClick.
        if(holder instanceof ProductListViewHolderInterface){
            ((ProductListViewHolderInterface) holder).bind(this, treeNode);
        }

        // Runs on every bind, including rows rebound while scrolling, with the direction chosen by
        // reversed.
        setAnimation(holder.itemView);

        View divider = holder.itemView.findViewById(R.id.tickeos_divider);

        // Only the last row hides its divider, and INVISIBLE keeps its space. Example: with 5
        // items, position 4 hides it. Other rows reset it to VISIBLE because recycled rows may
        // have been last before.
        if(getItemCount() - 1 == position && divider != null){
            divider.setVisibility(View.INVISIBLE);
        } else {
            divider.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(TreeNode treeNode) {

        // Any click resets the direction, so the next level slides in from the right until
        // setReversed is called again.
        reversed = false;

        if(treeNode instanceof CategoryTreeNode){
            mCategoryLevelUpdateCallback.updateCategoryLevel(((CategoryTreeNode) treeNode).getCategory(), false);
        } else if(treeNode instanceof ProductTreeNode){
            // For a product, the level callback receives (null, true) before the product callback
            // runs, so that order is what callers observe.
            mCategoryLevelUpdateCallback.updateCategoryLevel(null, true);
            mProductClickCallback.onProductClicked((ProductTreeNode) treeNode);
        }
    }

    void setCategoryTreeLevel(@NonNull List<TreeNode> categoryTreeLevel) {
        // Stores the list reference without copying and redraws all rows.
        this.categoryTreeLevel = categoryTreeLevel;
        notifyDataSetChanged();
    }

    /**
     * Does not trigger a redraw; it only affects rows bound afterwards, so it is meant to be
     * called before the list is replaced.
     */
    void setReversed(boolean reversed){
        this.reversed = reversed;
    }

    private void setAnimation(View viewToAnimate){
        Animation animation;

        if(reversed){
            animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.list_element_slide_in_left);
        } else {
            animation = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.list_element_slide_in_right);
        }

        viewToAnimate.startAnimation(animation);
    }


    /**
     * Lets onBindViewHolder bind any holder without knowing its concrete class; each holder also
     * wires its own row click.
     */
    interface ProductListViewHolderInterface {
        void bind(ItemClickCallback itemClickCallback, TreeNode treeNode);
    }

    public static class ProductViewHolder extends RecyclerView.ViewHolder implements ProductListViewHolderInterface {

        TextView productName;
        TextView productDescription;
        TextView productPrice;
        View     productListRow;

        ProductViewHolder(@NonNull View view) {
            super(view);
            productListRow = view;
            productName = (TextView) view.findViewById(R.id.tickeos_product_list_entry_name);
            productDescription = (TextView) view.findViewById(R.id.tickeos_product_list_entry_description);
            productPrice = (TextView) view.findViewById(R.id.tickeos_product_list_entry_price);
        }

        @Override
        public void bind(ItemClickCallback itemClickCallback, final TreeNode treeNode) {

            // Safe only because this holder is created solely for PRODUCT_VIEW_TYPE, which
            // getItemViewType returns only for ProductTreeNode.
            ProductTreeNode productTreeNode = (ProductTreeNode) treeNode;

            // Empty defaults mean a node without a product shows a blank name, a hidden
            // description and an empty price text.
            String nameText = "";
            String descriptionText = "";
            String priceText = "";

            if (productTreeNode.getBaseProduct() != null) {
                BaseProduct product = productTreeNode.getBaseProduct();
                nameText = product.getTicketName();
                descriptionText = product.getTicketDescription();
                // The price appears only when the backend has the starting-price feature and the
                // product has both a starting price and a currency; otherwise it is cleared and
                // collapsed.
                if (BackendManager.getActiveBackend().hasFeatureProductListStartingPrice() &&
                    product.getStartingPrice() != null && product.getCurrency() != null) {
                    String startingPrice = FormatUtils.formatPrice(product.getStartingPrice(), product.getCurrency());
                    // The formatted price is substituted into the starting-price string resource.
                    priceText = productListRow.getContext().getString(R.string.tickeos_product_price_starting, startingPrice);
                    // a recycled row may have hidden the price before
                    productPrice.setVisibility(View.VISIBLE);
                } else {
                    productPrice.setText("");
                    productPrice.setVisibility(View.GONE);
                }
            } else {
                LogCat.e("ProductListRecyclerViewAdapter.ProductViewHolder",
                        "There ain't no content without a matching product identifier. Compare product_identifier of categories part in ProductResponse and identifier of products part in ProductResponse.");
            }

            //Set name text
            productName.setText(nameText);

            //Set description text
            if (descriptionText != null && TextUtils.isGraphic(descriptionText)) {
                // Reached only when the description has at least one printable non-whitespace
                // character (TextUtils.isGraphic), so null, empty or blank text hides the view.
                productDescription.setText(descriptionText);
                productDescription.setVisibility(View.VISIBLE);
            } else {
                productDescription.setVisibility(View.GONE);
            }

            //Set price text
            productPrice.setText(priceText);

            // The listener is replaced on every bind, so a recycled row reports the node it
            // currently shows, not the one it was created for.
            productListRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickCallback.onClick(treeNode);
                }
            });

        }
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder implements ProductListViewHolderInterface {

        private       View     categoryLayout;
        private TextView categoryTitleTextView;
        private TextView categoryDescriptionText;

        CategoryViewHolder(@NonNull View categoryLayout) {
            super(categoryLayout);
            this.categoryLayout = categoryLayout;
            this.categoryTitleTextView = (TextView) categoryLayout.findViewById(R.id.tickeos_product_list_entry_name);
            this.categoryDescriptionText = (TextView) categoryLayout.findViewById(R.id.tickeos_category_discription_text);
        }

        @Override
        public void bind(ItemClickCallback itemClickCallback,final TreeNode treeNode) {
            // The cast relies on this holder existing only for CATEGORY_VIEW_TYPE rows.
            Category category = ((CategoryTreeNode)treeNode).getCategory();

            categoryTitleTextView.setText(category.getName());

            // The description is shown when present; otherwise it is cleared and hidden, so a
            // recycled row does not keep the previous category's text.
            if(category.getDescription() != null && !category.getDescription().equals("")){
                categoryDescriptionText.setVisibility(View.VISIBLE);
                categoryDescriptionText.setText(category.getDescription());
            } else {
                categoryDescriptionText.setText("");
                categoryDescriptionText.setVisibility(View.GONE);
            }

            // Rebound each time for the same reason as in ProductViewHolder: a recycled row must
            // report its current node.
            categoryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickCallback.onClick(treeNode);
                }
            });

        }
    }

    /**
     * Placeholder holder for unknown node types; its empty bind sets no click listener, so these
     * rows do not react to taps.
     */
    public static class OtherViewHolder extends RecyclerView.ViewHolder implements ProductListViewHolderInterface {


        OtherViewHolder(@NonNull View categoryLayout) {
            super(categoryLayout);
        }


        @Override
        public void bind(ItemClickCallback itemClickCallback, TreeNode treeNode) {
            //Intentionally empty.
        }
    }
}
