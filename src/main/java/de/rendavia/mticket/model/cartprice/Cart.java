/*
 * Models a shopping cart for price requests: products, vouchers, errors, a summary, a total price
 * and a currency, plus a local flag for a confirmed anonymous purchase. getProducts and
 * getVouchers create their lists on first use, so most add, remove and lookup methods also work on
 * a cart whose lists are null. Products are matched by GUID, and vouchers by code regardless of
 * case. Equality and hashCode cover every field except confirmedAnonymous. The cart moves between
 * components as a Parcelable, with matching write and read order.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.price.ValidationError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * JsonModel of a Cart
 */
public class Cart implements Parcelable {
    private static final String TAG = Cart.class.getSimpleName();

    public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>() {
        @Override
        public Cart createFromParcel(Parcel source) {
            return new Cart(source);
        }

        @Override
        public Cart[] newArray(int size) {
            return new Cart[size];
        }
    };

    private BigDecimal total_price;
    private List<ValidationError> errors;
    private List<CartProduct> products;
    /**
     * Starts empty for carts built in code; setVouchers(null) can still make it null, which
     * getVouchers covers.
     */
    private List<Voucher> vouchers = new ArrayList<>();
    private CartSummary summary;
    /**
     * Whether the anonymous purchase has been confirmed.
     */
    private transient boolean confirmedAnonymous;

    /**
     * Currency of the cart.
     */
    private String currency;

    public Cart() {
    }

    public Cart(Collection<CartProduct> products) {
        this.products = new ArrayList<>(products);
    }

    public void addProduct(CartProduct product) {
        final List<CartProduct> cartProducts = getProducts();
        // indexOf relies on CartProduct.equals: a product equal to one already listed replaces it
        // at the same position; otherwise it is appended.
        int index = cartProducts.indexOf(product);
        if (index == -1) {
            cartProducts.add(product);
        } else {
            cartProducts.set(index, product);
        }
    }

    public void addVoucher(Voucher voucher) {
        getVouchers().add(voucher);
    }

    public void addVouchers(List<Voucher> vouchers) {
        getVouchers().addAll(vouchers);
    }


    public void clearProducts() {
        getProducts().clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Cart cart = (Cart) o;

        if (currency != null ? !currency.equals(cart.currency) : cart.currency != null) return false;
        if (total_price != null ? !total_price.equals(cart.total_price) : cart.total_price != null)
            return false;
        if (errors != null ? !errors.equals(cart.errors) : cart.errors != null) return false;
        if (products != null ? !products.equals(cart.products) : cart.products != null)
            return false;
        if (vouchers != null ? !vouchers.equals(cart.vouchers) : cart.vouchers != null) return false;
        return summary != null ? summary.equals(cart.summary) : cart.summary == null;

    }

    public String getCurrency() {
        return currency;
    }

    public List<ValidationError> getErrors() {
        return ListUtils.safe(errors);
    }

    @Nullable
    public CartProduct getProduct(String guid) {
        List<CartProduct> products = getProducts();
        for (CartProduct product : products) {
            // Returns the first product whose GUID equals the argument, so a null guid never
            // matches and yields null.
            if (product.getGuid().equals(guid)) {
                return product;
            }
        }
        return null;
    }

    public List<CartProduct> getProducts() {
        // Creates and stores the list on first call, so the returned list is live and edits to it
        // change the cart.
        return (products == null) ? (products = new ArrayList<>()) : products;
    }

    public CartSummary getSummary() {
        return summary;
    }

    public BigDecimal getTotalPrice() {
        return total_price;
    }

    public List<Voucher> getVouchers() {
        return (vouchers == null) ? (vouchers = new ArrayList<>()) : vouchers;
    }

    public boolean hasCartProductErrors() {
        List<CartProduct> products = getProducts();
        for (CartProduct product : products) {
            if (product.hasErrors()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasErrors() {
        // getErrors returns an empty list instead of null, so this also works when errors was
        // never set.
        return (getErrors().size() > 0);
    }

    public boolean hasProducts() {
        // Reads the field directly, so unlike getProducts it never creates a list.
        return (products != null) && (products.size() > 0);
    }

    public boolean hasVoucher() {
        return ((vouchers != null) && (vouchers.size() > 0));
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with factor 31, so equal carts get equal hash
        // codes.
        int result = currency != null ? currency.hashCode() : 0;
        result = 31 * result + (total_price != null ? total_price.hashCode() : 0);
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        result = 31 * result + (products != null ? products.hashCode() : 0);
        result = 31 * result + (vouchers != null ? vouchers.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        return result;
    }

    public boolean isAnonPurchaseable() {
        // An empty cart counts as anonymously purchasable, since no product rules it out.
        List<CartProduct> products = getProducts();
        for (CartProduct product : products) {
            if (!product.isAnonPurchaseable()) {
                return false;
            }
        }
        return true;
    }

    public boolean isAnonymousConfirmed() {
        return confirmedAnonymous;
    }

    public void removeAllVouchers() {
        List<Voucher> vouchers = getVouchers();
        // Removes the vouchers one by one through the iterator, leaving the same list object empty
        // rather than replacing it.
        Iterator<Voucher> it = vouchers.iterator();
        while (it.hasNext()) {
            it.next();
            it.remove();
        }
    }

    public void removeProduct(String guid) {
        List<CartProduct> products = getProducts();
        Iterator<CartProduct> it = products.iterator();
        while (it.hasNext()) {
            CartProduct product = it.next();
            if (product.getGuid().equals(guid)) {
                it.remove();
                // Only the first product with this GUID is removed.
                return;
            }
        }
    }

    public void removeVoucher(String code) {
        List<Voucher> vouchers = getVouchers();
        Iterator<Voucher> it = vouchers.iterator();
        while (it.hasNext()) {
            Voucher voucher = it.next();
            // Case is ignored and every matching voucher is removed, so removing "ABC" also drops
            // "abc".
            if (voucher.getCode().equalsIgnoreCase(code)) {
                it.remove();
            }
        }
    }

    public void retainProduct(String guid) {
        // Keeps only products whose GUID matches; ListUtils.safe lets a cart with no product list
        // pass without error.
        for (Iterator<CartProduct> it = ListUtils.safe(products).iterator(); it.hasNext(); ) {
            CartProduct product = it.next();
            if (!product.getGuid().equals(guid)) {
                it.remove();
            }
        }
    }

    public void setAnonymousConfirmed(boolean confirmed) {
        confirmedAnonymous = confirmed;
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }

    public void setProducts(List<CartProduct> products) {
        this.products = products;
    }

    public void setSummary(CartSummary summary) {
        this.summary = summary;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        total_price = totalPrice;
    }

    public void setVouchers(List<Voucher> vouchers) {
        this.vouchers = vouchers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Cart{");
        sb.append("total_price=").append(total_price);
        sb.append(", errors=").append(errors);
        sb.append(", products=").append(products);
        sb.append(", vouchers=").append(vouchers);
        sb.append(", summary=").append(summary);
        sb.append(", confirmedAnonymous=").append(confirmedAnonymous);
        sb.append(", currency=").append(currency);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: the collections go through
        // ParcelUtils, and the flag is written as an int.
        dest.writeSerializable(total_price);
        ParcelUtils.writeCollection(dest, errors, flags);
        ParcelUtils.writeCollection(dest, products, flags);
        ParcelUtils.writeCollection(dest, vouchers, flags);
        dest.writeParcelable(summary, flags);
        dest.writeInt(confirmedAnonymous ? 1 : 0);
        dest.writeString(currency);
    }

    protected Cart(Parcel in) {
        total_price = (BigDecimal) in.readSerializable();
        errors = ParcelUtils.readArrayList(in, ValidationError.class.getClassLoader());
        products = ParcelUtils.readArrayList(in, CartProduct.class.getClassLoader());
        vouchers = ParcelUtils.readArrayList(in, Voucher.class.getClassLoader());
        summary = in.readParcelable(CartSummary.class.getClassLoader());
        // Any nonzero int reads as true, matching the 1 or 0 written.
        confirmedAnonymous = in.readInt() != 0;
        currency = in.readString();
    }
}
