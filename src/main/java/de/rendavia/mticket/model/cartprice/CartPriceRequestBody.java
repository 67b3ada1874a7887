/*
 * Wraps a Cart and an optional transaction key as the body of a cart price request. The main
 * constructor insists on a cart, and the no-arg one supplies an empty cart.
 * checkAndRemoveForgottenProducts edits the wrapped cart's product list directly. Equality,
 * hashing and parceling cover both fields, and clone is the shallow Object copy.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.Objects;

/**
 * Representation of the body of a cart price request.
 */
public class CartPriceRequestBody implements Parcelable, Cloneable {
    public static final String TAG = CartPriceRequestBody.class.getSimpleName();

    public static final Parcelable.Creator<CartPriceRequestBody> CREATOR = new Parcelable.Creator<CartPriceRequestBody>() {
        @Override
        public CartPriceRequestBody createFromParcel(Parcel source) {
            return new CartPriceRequestBody(source);
        }

        @Override
        public CartPriceRequestBody[] newArray(int size) {
            return new CartPriceRequestBody[size];
        }
    };

    private String transaction_key;
    private Cart cart;

    public CartPriceRequestBody() {
        // Null transaction key with a fresh, empty cart.
        this(null, new Cart());
    }

    public CartPriceRequestBody(String transactionKey, Cart cart) {
        // A null cart fails here, at construction, with a NullPointerException instead of on a
        // later use.
        Objects.requireNonNull(cart, "cart == null");
        this.transaction_key = transactionKey;
        this.cart = cart;
    }

    public int checkAndRemoveForgottenProducts() {
        // getProducts returns the cart's own list, creating it if it is null, so removals change
        // the wrapped cart.
        Iterator<CartProduct> iterator = this.cart.getProducts().iterator();
        int removed = 0;

        while (iterator.hasNext()) {
            CartProduct cartProduct = iterator.next();
            // Each product whose shouldStayInCart is false is removed and counted; with two such
            // products among five, three remain and 2 is returned.
            if (!cartProduct.shouldStayInCart()) {
                iterator.remove();
                removed++;
            }
        }
        return removed;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone copies the field values, so the clone shares the same Cart instance with
        // the original.
        return super.clone();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        CartPriceRequestBody other = (CartPriceRequestBody) o;
        // The cart is compared first, then the transaction key; in both, null equals only null.
        if (cart == null) {
            if (other.cart != null) {
                return false;
            }
        } else if (!cart.equals(other.cart)) {
            return false;
        }
        if (transaction_key == null) {
            return other.transaction_key == null;
        } else return transaction_key.equals(other.transaction_key);
    }

    public Cart getCart() {
        return cart;
    }

    public String getTransactionKey() {
        return transaction_key;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal bodies hash alike.
        result = prime * result + ((cart == null) ? 0 : cart.hashCode());
        result = prime * result + ((transaction_key == null) ? 0 : transaction_key.hashCode());
        return result;
    }

    public void setTransactionKey(String transactionKey) {
        this.transaction_key = transactionKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key is written first, then the cart; the Parcel constructor reads them back in that
        // order.
        dest.writeString(transaction_key);
        dest.writeParcelable(cart, flags);
    }

    protected CartPriceRequestBody(Parcel in) {
        transaction_key = in.readString();
        cart = in.readParcelable(Cart.class.getClassLoader());
    }
}
