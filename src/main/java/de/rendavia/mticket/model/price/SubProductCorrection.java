/*
 * Holds a correction whose corrected value is a ProductIdentifier referring to another product, on
 * top of the shared correction fields. Parceling writes the base fields first and this identifier
 * last. The Parcel constructor reads them back in the same order via readFromParcel, and CREATOR
 * is the entry point for that.
 */
package de.rendavia.mticket.model.price;

import android.os.Parcel;

import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * Concrete correction which points to another product.
 */
public class SubProductCorrection extends Correction {

    private ProductIdentifier corrected_value;

    public ProductIdentifier getCorrectedValue() {
        return corrected_value;
    }

    public void setCorrectedValue(final ProductIdentifier corrected_value) {
        this.corrected_value = corrected_value;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("SubProductCorrection [").append(super.toString());
        sb.append(", corrected_value=").append(corrected_value);
        sb.append("]");
        return sb.toString();
    }

    public static final Creator<SubProductCorrection> CREATOR = new Creator<SubProductCorrection>() {
        @Override
        public SubProductCorrection createFromParcel(final Parcel source) {
            return new SubProductCorrection(source);
        }

        @Override
        public SubProductCorrection[] newArray(final int size) {
            return new SubProductCorrection[size];
        }
    };

    protected void readFromParcel(final Parcel in) {
        super.readFromParcel(in);
        // Passing ProductIdentifier's class loader lets the parcel resolve the concrete parcelable
        // type stored for the identifier.
        corrected_value = in.readParcelable(ProductIdentifier.class.getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(corrected_value, flags);
    }

    /**
     * Delegates to readFromParcel so the base fields and the identifier are restored in write
     * order.
     */
    public SubProductCorrection(final Parcel in) {
        readFromParcel(in);
    }

    public SubProductCorrection() { }

}
