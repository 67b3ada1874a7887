/*
 * Carries the layout blocks and validation errors of a priced cart summary and moves them between
 * Android components as a Parcelable, with write and read order kept the same: layout blocks
 * first, then errors.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

public class CartSummary implements Parcelable {

    public static final Creator<CartSummary> CREATOR = new Creator<CartSummary>() {
        @Override
        public CartSummary createFromParcel(final Parcel in) {
            return new CartSummary(in);
        }

        @Override
        public CartSummary[] newArray(final int size) {
            return new CartSummary[size];
        }
    };
    private List<BaseLayoutBlock> layout_blocks;
    private List<ValidationError> errors;

    /**
     * Copies the layout block list into a new ArrayList, so adding or removing blocks on the copy
     * leaves the original alone; the block objects themselves are shared, and errors are not
     * copied.
     */
    public CartSummary(final CartSummary orig) {
        this.layout_blocks = new ArrayList<>(orig.layout_blocks);
    }

    public List<ValidationError> getErrors() {
        return this.errors;
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return this.layout_blocks;
    }

    public boolean hasErrors() {
        return !ListUtils.isListEmpty(this.errors);
    }

    public boolean hasLayoutBlocks() {
        // A null list and an empty list both count as having no blocks.
        return (this.layout_blocks != null) && (this.layout_blocks.size() > 0);
    }

    public void setErrors(final List<ValidationError> errors) {
        this.errors = errors;
    }

    public void setLayoutBlocks(final List<BaseLayoutBlock> layout_blocks) {
        this.layout_blocks = layout_blocks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        ParcelUtils.writeCollection(dest, this.layout_blocks, flags);
        ParcelUtils.writeCollection(dest, this.errors, flags);
    }

    protected CartSummary(final Parcel in) {
        // Reads the two lists in the order writeToParcel writes them.
        this.layout_blocks = ParcelUtils.readArrayList(in, BaseLayoutBlock.class.getClassLoader());
        this.errors = ParcelUtils.readArrayList(in, ValidationError.class.getClassLoader());
    }

}
