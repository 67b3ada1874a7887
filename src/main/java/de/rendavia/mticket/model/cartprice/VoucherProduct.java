/*
 * Parcelable wrapper around one ProductIdentifier, written to and read from a Parcel as a single
 * nested parcelable.
 */
package de.rendavia.mticket.model.cartprice;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * A product a voucher can be redeemed for. Equal when the identifiers are equal, so Voucher can
 * compare its product lists.
 */
public class VoucherProduct implements Parcelable {

    /**
     * Required by Parcelable to rebuild instances and arrays when unparcelling.
     */
    public static final Creator<VoucherProduct> CREATOR = new Creator<VoucherProduct>() {
        @Override
        public VoucherProduct createFromParcel(final Parcel in) {
            return new VoucherProduct(in);
        }

        @Override
        public VoucherProduct[] newArray(final int size) {
            return new VoucherProduct[size];
        }
    };

    private ProductIdentifier identifier;

    /**
     * Leaves the identifier null; the parcel constructor is the only place that sets it.
     */
    public VoucherProduct() {
    }

    public ProductIdentifier getProductIdentifier() {
        return this.identifier;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof, so a subclass is never equal to this class.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final VoucherProduct that = (VoucherProduct) obj;
        // Two products without an identifier are equal.
        return (this.identifier == null) ? (that.identifier == null) : this.identifier.equals(that.identifier);
    }

    @Override
    public int hashCode() {
        // A null identifier hashes to 0, which keeps hashCode consistent with equals.
        return (this.identifier == null) ? 0 : this.identifier.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(this.identifier, flags);
    }

    protected VoucherProduct(final Parcel in) {
        // Reads what writeToParcel wrote; the class loader of ProductIdentifier is needed to find
        // its CREATOR.
        this.identifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
    }

}
