/*
 * Provides a CartContext that belongs to a single quick-buy flow instead of the shared storage.
 * The context is created on demand, never written to preferences, and carried across Parcel
 * boundaries by writing the wrapped context as a value. isGlobal returns false to set it apart
 * from the shared provider.
 */
package de.rendavia.mticket.fragment.context;

import android.os.Parcel;
import android.os.Parcelable;

public class QuickBuyCartContext implements CartContextProvider, Parcelable {

    public static final Parcelable.Creator<QuickBuyCartContext> CREATOR = new Parcelable.Creator<QuickBuyCartContext>() {
        @Override
        public QuickBuyCartContext createFromParcel(Parcel source) {
            return new QuickBuyCartContext(source);
        }

        @Override
        public QuickBuyCartContext[] newArray(int size) {
            return new QuickBuyCartContext[size];
        }
    };

    private CartContext mCartContext;

    public QuickBuyCartContext() {

    }

    @Override
    public void clearCartContext() {
        mCartContext.clearData();
    }

    @Override
    public CartContext getCartContext() {
        if (mCartContext == null) {
            // The first access creates an empty context, which later calls reuse.
            mCartContext = new CartContext();
        }
        return mCartContext;
    }

    @Override
    public boolean isGlobal() {
        return false;
    }

    public void setCartContext(CartContext cartContext) {
        mCartContext = cartContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeValue also accepts a null context. The Parcel constructor reads it back with
        // CartContext's class loader.
        parcel.writeValue(mCartContext);
    }

    protected QuickBuyCartContext(Parcel parcel) {
        mCartContext = (CartContext) parcel.readValue(CartContext.class.getClassLoader());
    }
}
