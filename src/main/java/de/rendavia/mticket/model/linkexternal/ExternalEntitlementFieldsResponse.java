/*
 * Wraps a list of layout blocks and lets it cross Android component boundaries as a Parcelable.
 * The constructors always create a fresh list, so objects built here never hold a null list. The
 * parcel format is a count followed by each block written by the block itself, read back through
 * BaseLayoutBlock.CREATOR.
 */
package de.rendavia.mticket.model.linkexternal;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.ArrayList;
import java.util.List;

public class ExternalEntitlementFieldsResponse implements Parcelable {

    private List<BaseLayoutBlock> layout_blocks;

    public ExternalEntitlementFieldsResponse() {
        // The cast selects the list constructor; a bare null would be ambiguous with the Parcel
        // constructor.
        this((List<BaseLayoutBlock>) null);
    }

    public ExternalEntitlementFieldsResponse(List<BaseLayoutBlock> blocks) {
        // Copies the given blocks into a new list, so later changes to the caller's list do not
        // show up here.
        this.layout_blocks = new ArrayList<>();

        if (blocks != null) {
            layout_blocks.addAll(blocks);
        }
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }

    /*
        Parcelable constructor, writeToParcel and CREATOR
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(layout_blocks.size());
        for (BaseLayoutBlock block : layout_blocks) {
            // Each block writes itself directly rather than through writeParcelable, so no type
            // information is stored. The reader must rebuild the blocks through
            // BaseLayoutBlock.CREATOR, in the same order.
            block.writeToParcel(dest, flags);
        }
    }

    ExternalEntitlementFieldsResponse(Parcel in) {
        int layoutSize = in.readInt();
        layout_blocks = new ArrayList<>();
        for (int i = 0; i < layoutSize; i++) {
            layout_blocks.add(BaseLayoutBlock.CREATOR.createFromParcel(in));
        }
    }

    public static final Creator<ExternalEntitlementFieldsResponse> CREATOR = new Creator<ExternalEntitlementFieldsResponse>() {
        @Override
        public ExternalEntitlementFieldsResponse createFromParcel(Parcel in) {
            return new ExternalEntitlementFieldsResponse(in);
        }

        @Override
        public ExternalEntitlementFieldsResponse[] newArray(int size) {
            return new ExternalEntitlementFieldsResponse[size];
        }
    };
}
