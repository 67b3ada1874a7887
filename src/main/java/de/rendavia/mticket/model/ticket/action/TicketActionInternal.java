/*
 * Models an internal product action that holds only an action code, a cart product and a personal
 * top seller hash. Gson maps the cart product and the hash from request_blocks and
 * personal_topseller_hash. The Parcelable support writes and reads those three values in the same
 * order. The for* methods match the action code against the PRODUCT_TICKEOS_ constants in
 * TicketActionKt, and isExternal always returns false.
 */
package de.rendavia.mticket.model.ticket.action;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.VisibleForTesting;

import com.google.gson.annotations.SerializedName;
import de.rendavia.mticket.model.cartprice.CartProduct;

/**
 * This class represents an internal ticket action.
 */
public class TicketActionInternal extends TicketAction {

    public static final Parcelable.Creator<TicketActionInternal> CREATOR = new Parcelable.Creator<TicketActionInternal>() {
        @Override
        public TicketActionInternal createFromParcel(Parcel source) {
            return new TicketActionInternal(source);
        }

        @Override
        public TicketActionInternal[] newArray(int size) {
            return new TicketActionInternal[size];
        }
    };
    /**
     * Empty by default; the for* methods call equals on it directly, so it must not be set to
     * null.
     */
    private String action = "";
    @SerializedName(value = "request_blocks")
    private CartProduct cartProduct = null;
    /**
     * Public for tests to set directly; within this class only getHash and the parcel code read
     * it.
     */
    @SerializedName(value = "personal_topseller_hash")
    @VisibleForTesting
    public String topSellerHash = "";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public boolean forFavorites() {
        boolean forFavValue = false;
        if (getAction().equals(TicketActionKt.PRODUCT_TICKEOS_CREATE_FAVORITE)) {
            forFavValue = true;
        }
        return forFavValue;
    }

    @Override
    public boolean forRebuy() {
        boolean forRebuyValue = false;
        // Example: an action of PRODUCT_TICKEOS_REBUY gives true, while PRODUCT_EXTERNAL_REBUY or
        // the default empty string gives false.
        if (getAction().equals(TicketActionKt.PRODUCT_TICKEOS_REBUY)) {
            forRebuyValue = true;
        }
        return forRebuyValue;
    }

    @Override
    public boolean forTopSeller() {
        boolean forTopSellerValue = false;
        if (getAction().equals(TicketActionKt.PRODUCT_TICKEOS_PERSONAL_TOPSELLER)) {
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
        return false;
    }

    /**
     * The action, cart product and top seller hash go into the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.action);
        dest.writeParcelable(this.cartProduct, flags);
        dest.writeString(this.topSellerHash);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TicketActionInternal)) {
            return false;
        }
        final TicketActionInternal that = (TicketActionInternal) obj;
        // Only the action and the cart product take part in equality, matching hashCode; the hash
        // is not compared.
        if (this.action != null ? !this.action.equals(that.action) : that.action != null) {
            return false;
        }
        return this.cartProduct != null ? this.cartProduct.equals(that.cartProduct)
                : that.cartProduct == null;
    }

    @Override
    public int hashCode() {
        int result = this.action != null ? this.action.hashCode() : 0;
        result = 31 * result + (this.cartProduct != null ? this.cartProduct.hashCode() : 0);
        return result;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setCartProduct(CartProduct cartProduct) {
        this.cartProduct = cartProduct;
    }

    /**
     * Leaves the action empty and the cart product and hash at their field defaults, for callers
     * that fill in the fields through the setters.
     */
    public TicketActionInternal() {
    }

    /**
     * Read order must match writeToParcel: first the action, then the cart product, then the hash.
     */
    private TicketActionInternal(Parcel in) {
        this.action = in.readString();
        this.cartProduct = in.readParcelable(TicketActionInternal.class.getClassLoader());
        this.topSellerHash = in.readString();
    }
}
