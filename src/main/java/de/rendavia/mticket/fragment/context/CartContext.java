/*
 * Holds the state of one cart checkout: the price request to send, the price response received,
 * the chosen payment, an auth type and two flags. Whenever the price response or its payment
 * methods change, the chosen payment is looked up again by id among the response's methods. It
 * then becomes the matching object from the response, or null if there is none. Setting a response
 * also saves or removes a last-change timestamp in shared preferences, depending on whether the
 * cart holds products or a voucher. Instances are written to and rebuilt from a Parcel in one
 * fixed field order, and copy() builds a separate instance through a Parcel.
 */
package de.rendavia.mticket.fragment.context;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.util.List;

public class CartContext implements Parcelable {

    private static final String TAG = "CartContext";

    public static final Parcelable.Creator<CartContext> CREATOR = new Parcelable.Creator<CartContext>() {
        @Override
        public CartContext createFromParcel(Parcel source) {
            return new CartContext(source);
        }

        @Override
        public CartContext[] newArray(int size) {
            return new CartContext[size];
        }
    };

    private CartPriceRequestBody mCartPriceRequestBody;
    private CartPriceResponse mCartPriceResponse;
    private Payment mPayment;
    private MobileShopAuthType mAuthType;
    private boolean mAcceptedLogin;
    private boolean mHasOnlyCredits;

    public CartContext() {

    }

    /**
     * Validates the currently selected payment method.
     * The selected method is compared to available payment methods.
     * If it is contained in them then it is considered valid,
     * otherwise it is set to null.
     */
    private void checkSelectedPayment() {
        // With no selected payment there is nothing to check, so mPayment stays null.
        if (mPayment != null) {
            // The selected payment is replaced by the response's own object with the same id. For
            // example, a selected id that is still among the new methods yields the new instance,
            // and an id that is gone yields null.
            Payment payment = getPaymentById(mPayment.getId());
            setPayment(payment);
        }
    }

    /**
     * Returns the {@link Payment} object corresponding to the provided id.
     *
     * @param id id of the {@link Payment} object that should be returned
     * @return {@link Payment} object corresponding to the provided id, null if no object was found
     */
    private Payment getPaymentById(String id) {
        if (mCartPriceResponse == null) {
            return null;
        }

        if (mCartPriceResponse.getPaymentMethods() == null) {
            return null;
        }

        // Returns the first method whose id equals the given one, scanning the list in order.
        for (Payment payment : mCartPriceResponse.getPaymentMethods()) {
            if (payment.getId().equals(id)) {
                return payment;
            }
        }
        return null;
    }

    /**
     * Leaves the instance in the same state as one made by the no-argument constructor.
     */
    public void clearData() {
        mCartPriceRequestBody = null;
        mCartPriceResponse = null;
        mPayment = null;
        mAuthType = null;
        mAcceptedLogin = false;
        mHasOnlyCredits = false;
    }

    public CartContext copy() {
        CartContext cartContext = new CartContext();
        Parcel parcel = Parcel.obtain();

        // Each Parcelable field goes through ParcelUtils using the single Parcel obtained above,
        // which is recycled only after all three copies are done.
        cartContext.mCartPriceRequestBody = ParcelUtils.copy(parcel, mCartPriceRequestBody, CartPriceRequestBody.class.getClassLoader());
        cartContext.mCartPriceResponse = ParcelUtils.copy(parcel, mCartPriceResponse, CartPriceResponse.class.getClassLoader());
        cartContext.mPayment = ParcelUtils.copy(parcel, mPayment, Payment.class.getClassLoader());
        // The auth type and the two flags are assigned directly rather than copied through the
        // Parcel.
        cartContext.mAuthType = getAuthType();
        cartContext.mAcceptedLogin = isLoginAccepted();
        cartContext.mHasOnlyCredits = hasOnlyCredits();

        parcel.recycle();
        return cartContext;
    }

    public MobileShopAuthType getAuthType() {
        return mAuthType;
    }

    public CartPriceRequestBody getCartPriceRequestBody() {
        // Created on first access, so callers can always fill in a request body without a null
        // check.
        if (mCartPriceRequestBody == null) {
            mCartPriceRequestBody = new CartPriceRequestBody();
        }
        return mCartPriceRequestBody;
    }

    public CartPriceResponse getCartPriceResponse() {
        return mCartPriceResponse;
    }

    public Payment getPayment() {
        return mPayment;
    }

    public boolean hasOnlyCredits() {
        return mHasOnlyCredits;
    }

    /**
     * True only when a response exists and its payment-method list is present and non-empty.
     */
    public boolean hasPaymentMethods() {
        return mCartPriceResponse != null
                && mCartPriceResponse.getPaymentMethods() != null
                && mCartPriceResponse.getPaymentMethods().size() > 0;
    }

    public boolean isLoginAccepted() {
        return mAcceptedLogin;
    }

    public void setAuthType(MobileShopAuthType authType) {
        mAuthType = authType;
    }

    public void setCartPriceRequestBody(CartPriceRequestBody cartPriceRequestBody) {
        mCartPriceRequestBody = cartPriceRequestBody;
    }

    public void setCartPriceResponse(CartPriceResponse cartPriceResponse, Context context) {
        mCartPriceResponse = cartPriceResponse;
        // Runs after the new response is assigned, so the lookup sees the new payment methods.
        checkSelectedPayment();

        // A null response or a null cart leaves the stored last-change date untouched.
        if (cartPriceResponse != null && cartPriceResponse.getCart() != null) {
            // A cart with only a voucher and no products still counts as non-empty, so the current
            // timestamp is saved.
            if (cartPriceResponse.getCart().hasProducts() || cartPriceResponse.getCart().hasVoucher()) {
                SharedPrefs.saveLong(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE, ServiceUtils.getCurrentTimestamp());
            } else {
                SharedPrefs.removeValue(context, MobileShopPrefKey.CART_LAST_CHANGE_DATE);
            }
        }
    }

    public void setHasOnlyCredits(boolean hasOnlyCredits) {
        mHasOnlyCredits = hasOnlyCredits;
    }

    public void setLoginAccepted(boolean acceptedLogin) {
        mAcceptedLogin = acceptedLogin;
    }

    public void setPayment(Payment payment) {
        mPayment = payment;
    }

    public void setPaymentMethods(List<Payment> paymentMethods) {
        // Without a response there is nowhere to store the methods, so the call is ignored and the
        // selected payment is not checked again.
        if (mCartPriceResponse == null) {
            return;
        }

        mCartPriceResponse.setPaymentMethods(paymentMethods);
        checkSelectedPayment();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in the Parcel constructor.
        parcel.writeParcelable(mCartPriceRequestBody, i);
        parcel.writeParcelable(mCartPriceResponse, i);
        parcel.writeParcelable(mPayment, i);
        parcel.writeSerializable(mAuthType);
        // Booleans are stored as 1 or 0, and the reader treats only 1 as true.
        parcel.writeInt(mAcceptedLogin ? 1 : 0);
        parcel.writeInt(mHasOnlyCredits ? 1 : 0);
    }

    public CartContext(Parcel parcel) {
        mCartPriceRequestBody = parcel.readParcelable(CartPriceRequestBody.class.getClassLoader());
        mCartPriceResponse = parcel.readParcelable(CartPriceResponse.class.getClassLoader());
        mPayment = parcel.readParcelable(Payment.class.getClassLoader());
        mAuthType = (MobileShopAuthType) parcel.readSerializable();
        mAcceptedLogin = parcel.readInt() == 1;
        mHasOnlyCredits = parcel.readInt() == 1;
    }
}
