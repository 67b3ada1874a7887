/*
 * Holds the server's answer to a cart price request: the priced cart, the payment methods and
 * account fields on offer, the errors split by area, and a transaction key. Callers check the
 * has-methods before reading a list or the key. The object moves between Android components as a
 * Parcelable, and its parcel constructor must read fields in exactly the order writeToParcel
 * writes them.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.List;

public class CartPriceResponse implements Parcelable {

    /**
     * Android uses this creator to rebuild instances from a parcel and to size typed arrays; it
     * forwards to the protected parcel constructor.
     */
    public static final Creator<CartPriceResponse> CREATOR = new Creator<CartPriceResponse>() {
        @Override
        public CartPriceResponse createFromParcel(final Parcel in) {
            return new CartPriceResponse(in);
        }

        @Override
        public CartPriceResponse[] newArray(final int size) {
            return new CartPriceResponse[size];
        }
    };
    private static final String TAG = "CartPriceResponse";
    private Cart cart;
    private List<Payment> payment_methods;
    private List<ValidationError> payment_errors;
    private List<BaseLayoutBlock> account_fields;
    private List<ValidationError> account_errors;
    private List<ValidationError> errors;
    private String transaction_key;

    /**
     * Reads in the order writeToParcel writes: transaction key, errors, account errors, account
     * fields, payment errors, payment methods, cart. Reordering one side without the other shifts
     * every later read onto the wrong data.
     */
    protected CartPriceResponse(final Parcel in) {
        this.transaction_key = in.readString();
        this.errors = ParcelUtils.readArrayList(in, ValidationError.class.getClassLoader());
        this.account_errors = ParcelUtils.readArrayList(in, BaseLayoutBlock.class.getClassLoader());
        this.account_fields = ParcelUtils.readArrayList(in, BaseLayoutBlock.class.getClassLoader());
        this.payment_errors = ParcelUtils.readArrayList(in, ValidationError.class.getClassLoader());
        this.payment_methods = ParcelUtils.readArrayList(in, Payment.class.getClassLoader());
        this.cart = in.readParcelable(Cart.class.getClassLoader());
    }

    public List<ValidationError> getAccountErrors() {
        return this.account_errors;
    }

    public List<BaseLayoutBlock> getAccountFields() {
        return this.account_fields;
    }

    public Cart getCart() {
        return this.cart;
    }

    public List<ValidationError> getErrors() {
        return this.errors;
    }

    public List<ValidationError> getPaymentErrors() {
        return this.payment_errors;
    }

    public List<Payment> getPaymentMethods() {
        return this.payment_methods;
    }

    public String getTransactionKey() {
        return this.transaction_key;
    }

    /**
     * Each has-method negates ListUtils.isListEmpty on its list, so callers can branch without
     * touching the list itself.
     */
    public boolean hasAccountErrors() {
        return !ListUtils.isListEmpty(this.account_errors);
    }

    public boolean hasAccountFields() {
        return !ListUtils.isListEmpty(this.account_fields);
    }

    public boolean hasErrors() {
        return !ListUtils.isListEmpty(this.errors);
    }

    public boolean hasPaymentErrors() {
        return !ListUtils.isListEmpty(this.payment_errors);
    }

    public boolean hasPaymentMethods() {
        return !ListUtils.isListEmpty(this.payment_methods);
    }

    public boolean hasTransactionKey() {
        // TextUtils.isGraphic needs at least one visible character, so a key made only of spaces
        // counts as absent; the null check runs first so isGraphic is never given null.
        return (this.transaction_key != null) && TextUtils.isGraphic(this.transaction_key);
    }

    public void setAccountErrors(final List<ValidationError> account_errors) {
        this.account_errors = account_errors;
    }

    public void setAccountFields(final List<BaseLayoutBlock> account_fields) {
        this.account_fields = account_fields;
    }

    public void setCart(final Cart cart) {
        this.cart = cart;
    }

    public void setErrors(final List<ValidationError> errors) {
        this.errors = errors;
    }

    public void setPaymentErrors(final List<ValidationError> payment_errors) {
        this.payment_errors = payment_errors;
    }

    public void setPaymentMethods(final List<Payment> payment_methods) {
        this.payment_methods = payment_methods;
    }

    public void setTransactionKey(final String transaction_key) {
        this.transaction_key = transaction_key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.transaction_key);
        ParcelUtils.writeCollection(dest, this.errors, flags);
        ParcelUtils.writeCollection(dest, this.account_errors, flags);
        ParcelUtils.writeCollection(dest, this.account_fields, flags);
        ParcelUtils.writeCollection(dest, this.payment_errors, flags);
        ParcelUtils.writeCollection(dest, this.payment_methods, flags);
        // The cart goes last through writeParcelable, which records its class along with it, so
        // the reader passes Cart's class loader to get it back.
        dest.writeParcelable(this.cart, flags);
    }

}
