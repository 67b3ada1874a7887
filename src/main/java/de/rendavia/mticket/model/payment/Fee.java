/*
 * Describes a fee on a payment: its total price, hint text, a quick-checkout string and optional
 * layout blocks. Fee is Parcelable, and the Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them. A presence byte before the block list keeps a null list
 * distinct from an empty one. The has-methods report whether each value is usable, and
 * getLayoutBlocks(boolean) can narrow the blocks to changeable fields through BlockUtils.
 */
package de.rendavia.mticket.model.payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.modelutils.BlockUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Fee implements Parcelable {

    /**
     * The read order here must match writeToParcel exactly (price, hint text, quick checkout, then
     * flag and list); any mismatch shifts every later value.
     */
    protected Fee(Parcel in) {
        // readValue is used because BigDecimal is written as a generic value, and it can come back
        // null when no price was set.
        total_price = (BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        hint_text = in.readString();
        quick_checkout = in.readString();
        // The byte 0x01 means a list follows. Any other value leaves the list null, as it was
        // before the write.
        if (in.readByte() == 0x01) {
            layout_blocks = new ArrayList<>();
            in.readList(layout_blocks, BaseLayoutBlock.class.getClassLoader());
        } else {
            layout_blocks = null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(total_price);
        dest.writeString(hint_text);
        dest.writeString(quick_checkout);
        // A marker byte is written first so that a null list comes back as null, not as an empty
        // list.
        if (layout_blocks == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(layout_blocks);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * total price of the fee
     */
    private BigDecimal total_price;

    /**
     * description of the fee
     */
    private String hint_text;

    private String quick_checkout;

    private List<BaseLayoutBlock> layout_blocks;

    public BigDecimal getTotalPrice() {
        return total_price;
    }

    public void setTotalPrice(BigDecimal total_price) {
        this.total_price = total_price;
    }

    public boolean hasTotalPrice() {
        return total_price != null;
    }


    public String getHintText() {
        return hint_text;
    }

    public void setHintText(String hint_text) {
        this.hint_text = hint_text;
    }

    public boolean hasHintText() {
        // Needs at least one visible character; null, empty or whitespace-only text gives false.
        // hasQuickCheckout uses the same test.
        return hint_text != null && TextUtils.isGraphic(hint_text);
    }

    public String getQuickCheckout() {
        return quick_checkout;
    }

    public void setQuickCheckout(String quick_checkout) {
        this.quick_checkout = quick_checkout;
    }

    public boolean hasQuickCheckout() {
        return quick_checkout != null && TextUtils.isGraphic(quick_checkout);
    }

    /**
     * The emptiness check is left to ListUtils.isLayoutBlockListEmpty, so its own rules decide
     * what counts as no blocks.
     */
    public boolean hasLayoutBlocks() {
        return !ListUtils.isLayoutBlockListEmpty(layout_blocks);
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }

    /**
     * With true, it delegates to BlockUtils.getChangeableFieldsOnly with false as the second
     * argument; Payment passes true in the same call. With false, the stored list is returned
     * unchanged.
     */
    public List<BaseLayoutBlock> getLayoutBlocks(boolean changeableFieldsOnly) {
        return changeableFieldsOnly ? BlockUtils.getChangeableFieldsOnly(layout_blocks, false) : layout_blocks;
    }

    public static final Creator<Fee> CREATOR = new Creator<Fee>() {
        @Override
        public Fee createFromParcel(Parcel in) {
            return new Fee(in);
        }

        @Override
        public Fee[] newArray(int size) {
            return new Fee[size];
        }
    };

}
