/*
 * Models an action that points to an external product: an action code string, a cart product sent
 * as request blocks, external product parameters, layout blocks and a personal top seller hash.
 * Gson fills the fields by the serialized names shown. writeToParcel and the private Parcel
 * constructor move the same five values between components in a fixed order. The for* methods
 * classify the action by matching its code against the PRODUCT_EXTERNAL_ constants in
 * TicketActionKt, and isExternal always returns true.
 */
package de.rendavia.mticket.model.ticket.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.ExternalProductIdentifier;
import de.rendavia.mticket.model.product.ProductIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an external ticket action.
 */
public class TicketActionExternal extends TicketAction {

    /**
     * Rebuilds instances through the private Parcel constructor, which reads back what
     * writeToParcel wrote.
     */
    public static final Parcelable.Creator<TicketActionExternal> CREATOR = new Parcelable.Creator<TicketActionExternal>() {
        @Override
        public TicketActionExternal createFromParcel(final Parcel source) {
            return new TicketActionExternal(source);
        }

        @Override
        public TicketActionExternal[] newArray(final int size) {
            return new TicketActionExternal[size];
        }
    };
    /**
     * Defaults to empty so the for* checks can call equals on it; a null action from setAction or
     * from the parcel would make those checks throw NullPointerException.
     */
    private String action = "";
    @SerializedName(value = "request_blocks")
    private CartProduct cartProduct = null;
    private ExternalProductIdentifier params = null;
    @SerializedName(value = "layout_blocks")
    private List<BaseLayoutBlock> layoutBlocks = new ArrayList<>();
    @SerializedName(value = "personal_topseller_hash")
    private String topSellerHash = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getAction() {
        return action;
    }

    public List<BaseLayoutBlock> getLayoutBlockList() {
        return layoutBlocks;
    }

    public ProductIdentifier getProductIdentifier() {
        // Needs cartProduct to be set; with the default null this throws NullPointerException.
        return cartProduct.getProductIdentifier();
    }

    public ExternalProductIdentifier getParams() {
        return params;
    }

    @Override
    public boolean forFavorites() {
        boolean forFavValue = false;
        // Example: an action of PRODUCT_EXTERNAL_CREATE_FAVORITE yields true, while the internal
        // code PRODUCT_TICKEOS_CREATE_FAVORITE yields false.
        if (getAction().equals(TicketActionKt.PRODUCT_EXTERNAL_CREATE_FAVORITE)) {
            forFavValue = true;
        }
        return forFavValue;
    }

    @Override
    public boolean forRebuy() {
        boolean forRebuyValue = false;
        if (getAction().equals(TicketActionKt.PRODUCT_EXTERNAL_REBUY)) {
            forRebuyValue = true;
        }
        return forRebuyValue;
    }

    @Override
    public boolean forTopSeller() {
        boolean forTopSellerValue = false;
        if (getAction().equals(TicketActionKt.PRODUCT_EXTERNAL_PERSONAL_TOPSELLER)) {
            forTopSellerValue = true;
        }
        return forTopSellerValue;
    }

    @Override
    public CartProduct getCartProduct() {
        return cartProduct;
    }

    @Override
    public String getHash() {
        return topSellerHash;
    }

    @Override
    public boolean isExternal() {
        return true;
    }

    public String getTicketMatchingName() {
        // Like getProductIdentifier, this requires a non-null cartProduct.
        return cartProduct.getTicketMatchingName();
    }

    /**
     * The top seller hash is written last, after the layout blocks.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order of these writes is the parcel layout: action, cart product, params, layout
        // blocks, hash. The Parcel constructor reads the values back in exactly this order.
        dest.writeString(this.action);
        dest.writeParcelable(this.cartProduct, flags);
        dest.writeParcelable(this.params, flags);
        ParcelUtils.writeCollection(dest, this.layoutBlocks, flags);
        dest.writeString(this.topSellerHash);
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCartProduct(CartProduct cartProduct) {
        this.cartProduct = cartProduct;
    }

    public void setParams(ExternalProductIdentifier params) {
        this.params = params;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof TicketActionExternal)) {
            return false;
        }
        final TicketActionExternal that = (TicketActionExternal) object;
        // topSellerHash is left out of both equals and hashCode, so two actions that differ only
        // by hash are equal and hash alike.
        if (this.action != null ? !this.action.equals(that.action) : that.action != null) {
            return false;
        }
        if (this.cartProduct != null ? !this.cartProduct.equals(that.cartProduct)
                : that.cartProduct != null) {
            return false;
        }
        if (this.params != null ? !this.params.equals(that.params) : that.params != null) {
            return false;
        }
        return this.layoutBlocks != null ? this.layoutBlocks.equals(that.layoutBlocks)
                : that.layoutBlocks == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares with the usual multiplier of 31,
        // using 0 for each null.
        int result = this.action != null ? this.action.hashCode() : 0;
        result = 31 * result + (this.cartProduct != null ? this.cartProduct.hashCode() : 0);
        result = 31 * result + (this.params != null ? this.params.hashCode() : 0);
        result = 31 * result + (this.layoutBlocks != null ? this.layoutBlocks.hashCode() : 0);
        return result;
    }

    private TicketActionExternal(final Parcel parcel) {
        this.action = parcel.readString();
        // Each nested Parcelable is read with its own class's loader.
        this.cartProduct = parcel.readParcelable(CartProduct.class.getClassLoader());
        this.params = parcel.readParcelable(ExternalProductIdentifier.class.getClassLoader());
        this.layoutBlocks = ParcelUtils.readArrayList(parcel, BaseLayoutBlock.class.getClassLoader());
        this.topSellerHash = parcel.readString();
    }
}
