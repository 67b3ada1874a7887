/*
 * Represents a voucher entered for the cart, identified by its code and type and listing the
 * products it applies to, and moves between Android components as a Parcelable. Equality and
 * hashing use code, type and products; requiresLogin takes part in neither and is not written to
 * the parcel.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.common.ParcelUtils;

import java.util.ArrayList;
import java.util.List;

public class Voucher implements Parcelable {

    public static final Creator<Voucher> CREATOR = new Creator<Voucher>() {
        @Override
        public Voucher createFromParcel(final Parcel in) {
            return new Voucher(in);
        }

        @Override
        public Voucher[] newArray(final int size) {
            return new Voucher[size];
        }
    };
    private String code;
    private String type;
    /**
     * Starts as an empty list, so the no-argument and code-only constructors give a voucher with
     * no products rather than a null list.
     */
    private List<VoucherProduct> products = new ArrayList<>();

    private boolean requiresLogin;

    public Voucher() {
    }

    public Voucher(final Voucher orig) {
        // Copies only the code; type stays null, products stays the empty default list and
        // requiresLogin stays false.
        this.code = orig.code;
    }

    public Voucher(final String code) {
        this.setCode(code);
    }

    public Voucher(final String code, final String type, final List<VoucherProduct> products) {
        this.code = code;
        this.type = type;
        this.products = products;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final Voucher that = (Voucher) obj;

        // Products are compared with List.equals, so the same products in another order make two
        // vouchers unequal.
        return (this.code.equals(that.code))
                && (this.type.equals(that.type))
                && (this.products.equals(that.products));
    }

    public String getCode() {
        return this.code;
    }

    public List<VoucherProduct> getProducts() {
        return this.products;
    }

    public boolean getRequiresLogin() {
        return this.requiresLogin;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts at 0 and folds in code, type and products in the same order equals compares them,
        // so equal vouchers hash alike.
        int result = 0;
        result = (prime * result) + this.code.hashCode();
        result = (prime * result) + this.type.hashCode();
        result = (prime * result) + this.products.hashCode();
        return result;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setProducts(final List<VoucherProduct> products) {
        this.products = products;
    }

    public void setRequiresLogin(final boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public void setType(final String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only code, type and products are written, and the parcel constructor reads the three
        // back in this order.
        dest.writeString(this.code);
        dest.writeString(this.type);
        ParcelUtils.writeCollection(dest, this.products, flags);
    }

    protected Voucher(final Parcel in) {
        this.code = in.readString();
        this.type = in.readString();
        this.products = ParcelUtils.readArrayList(in, VoucherProduct.class.getClassLoader());
    }

}
