/*
 * Holds the layout blocks that make up the customer data form, together with a flag that the
 * caller sets afterwards to record whether fetching them was authenticated. Both constructors that
 * take arguments start from a fresh list, and the Parcel form writes the flag, then the count,
 * then each block in turn. CREATOR rebuilds the object by reading in exactly that order.
 */
package de.rendavia.mticket.model.customer;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable wrapper for the layout blocks of the customer data form, plus whether the request
 * that fetched them was authenticated. The block list is never null after construction.
 */
public class CustomerDataFieldsResponse implements Parcelable {
    private List<BaseLayoutBlock> layout_blocks;
    /**
     * Transient and absent from the JSON, so it starts false and only the setter changes it; the
     * Parcel carries it as one byte.
     */
    private transient boolean usedAuthentication = false;

    public CustomerDataFieldsResponse() {
        // The cast selects the list constructor, because a bare null would be ambiguous with the
        // Parcel constructor.
        this((List<BaseLayoutBlock>) null);
    }

    /**
     * Copies the given blocks into a new list. A null argument yields an empty list.
     */
    public CustomerDataFieldsResponse(final List<BaseLayoutBlock> blocks) {
        // Copying means later changes to the caller's list do not reach this object, and the
        // reverse also holds.
        layout_blocks = new ArrayList<>();
        if (blocks != null) {
            layout_blocks.addAll(blocks);
        }
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }

    public boolean usedAuthentication() {
        return usedAuthentication;
    }

    public void usedAuthentication(final boolean usedAuthentication) {
        this.usedAuthentication = usedAuthentication;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The flag and the block count come first, so the parcel constructor knows how many
        // blocks to read back.
        dest.writeByte((byte) (usedAuthentication ? 1 : 0));
        dest.writeInt(layout_blocks.size());
        for (final BaseLayoutBlock b : layout_blocks) {
            b.writeToParcel(dest, flags);
        }
    }

    CustomerDataFieldsResponse(final Parcel in) {
        // Only a byte of exactly 1 gives true; writeToParcel writes only 0 or 1.
        usedAuthentication = in.readByte() == 1;
        final int count = in.readInt();
        layout_blocks = new ArrayList<>();
        // The count read here drives the loop. If the count or any block's layout differs from
        // what was written, every later read becomes misaligned.
        for (int i = 0; i < count; i++) {
            // Each block is rebuilt through BaseLayoutBlock.CREATOR, so it must read back exactly
            // what that block's writeToParcel wrote.
            layout_blocks.add(BaseLayoutBlock.CREATOR.createFromParcel(in));
        }
    }

    public static final Parcelable.Creator<CustomerDataFieldsResponse> CREATOR = new Parcelable.Creator<CustomerDataFieldsResponse>() {
        @Override
        public CustomerDataFieldsResponse createFromParcel(Parcel source) {
            return new CustomerDataFieldsResponse(source);
        }

        @Override
        public CustomerDataFieldsResponse[] newArray(int size) {
            return new CustomerDataFieldsResponse[size];
        }
    };
}
