/*
 * Base for ticket actions that can be passed between Android components as Parcelables. Subclasses
 * supply the action string, the cart product and the flags, and this class adds an origin setter
 * and a shared equality check. setOrigin writes onto whatever cart product the subclass returns
 * and does nothing when that product is null.
 */
package de.rendavia.mticket.model.ticket.action;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import de.rendavia.mticket.model.cartprice.CartProduct;

import java.util.Objects;

public abstract class TicketAction implements Parcelable {

    public abstract String getAction();

    public abstract boolean isExternal();

    public abstract CartProduct getCartProduct();

    public abstract boolean forTopSeller();

    public abstract boolean forRebuy();

    public abstract boolean forFavorites();

    public abstract String getHash();

    public final void setOrigin(@NonNull String origin) {
        CartProduct cartProduct = getCartProduct();
        if(cartProduct != null) {
            cartProduct.setOrigin(origin);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TicketAction)) {
            return false;
        }

        TicketAction other = (TicketAction) obj;

        // TicketActionExternal and TicketActionInternal replace this with their own equals; here
        // forTopSeller and getHash are not compared.
        if (!Objects.equals(this.getAction(), other.getAction())) {
            return false;
        }
        if (!Objects.equals(this.getCartProduct(), other.getCartProduct())) {
            return false;
        }
        if (this.isExternal() != other.isExternal()) {
            return false;
        }
        if (this.forRebuy() != other.forRebuy()) {
            return false;
        }
        return this.forFavorites() == other.forFavorites();
    }
}
