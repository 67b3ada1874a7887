/*
 * Holds a list of layout blocks describing the login credential fields, and moves it between
 * Android components as a Parcelable. Each constructor builds its own ArrayList, so
 * getLayoutBlocks never returns null. The parcel form is an int count followed by each block's own
 * parcel data, and the Parcel constructor reads it back in that same order.
 */
package de.rendavia.mticket.model.password;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

public class CustomerLoginCredentialsFieldsResponse implements Parcelable {
    private List<BaseLayoutBlock> layout_blocks = null;

    /**
     * The cast is needed because a package-private constructor also takes one reference argument,
     * a Parcel, so a bare null would be ambiguous. Passing null yields an empty list.
     */
    public CustomerLoginCredentialsFieldsResponse() {
        this((List<BaseLayoutBlock>) null);
    }

    /**
     * Copies the given elements into a new list, so later changes to the caller's list do not show
     * here. A null argument gives an empty list.
     */
    public CustomerLoginCredentialsFieldsResponse(final List<BaseLayoutBlock> blocks) {
        layout_blocks = new ArrayList<>();
        if (blocks != null) {
            layout_blocks.addAll(blocks);
        }
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The count must come first because the Parcel constructor reads it to know how many
        // blocks follow; each block writes its own data.
        dest.writeInt(layout_blocks.size());
        for (final BaseLayoutBlock b : layout_blocks) {
            b.writeToParcel(dest, flags);
        }
    }

    /**
     * Mirrors writeToParcel: it reads the count, then creates exactly that many blocks through
     * BaseLayoutBlock.CREATOR, one after another from the same parcel.
     */
    CustomerLoginCredentialsFieldsResponse(final Parcel in) {
        final int count = in.readInt();
        layout_blocks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            layout_blocks.add(BaseLayoutBlock.CREATOR.createFromParcel(in));
        }
    }

    public static final Parcelable.Creator<CustomerLoginCredentialsFieldsResponse> CREATOR = new Parcelable.Creator<CustomerLoginCredentialsFieldsResponse>() {
        @Override
        public CustomerLoginCredentialsFieldsResponse createFromParcel(Parcel source) {
            return new CustomerLoginCredentialsFieldsResponse(source);
        }

        @Override
        public CustomerLoginCredentialsFieldsResponse[] newArray(int size) {
            return new CustomerLoginCredentialsFieldsResponse[size];
        }
    };
}
