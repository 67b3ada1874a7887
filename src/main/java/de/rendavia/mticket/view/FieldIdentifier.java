/*
 * Identifies a layout field by its product identifier, request block and field name, and carries
 * that identity through an Android Parcel so it can be passed inside an Intent. Equality and
 * hashing use all three parts, and each part may be null, so identifiers compare by value even
 * after a parcel round trip.
 */
package de.rendavia.mticket.view;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.price.LayoutFieldIdentification;
import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * FieldIdentifier is used to identify fields within a FieldHandler by product, request block
 * and field name.
 */
public class FieldIdentifier implements Parcelable, LayoutFieldIdentification {
    /**
     * Rebuilds instances through the Parcel constructor, which reads the parts in the order
     * writeToParcel writes them.
     */
    public static final Creator<FieldIdentifier> CREATOR = new Creator<FieldIdentifier>() {
        @Override
        public FieldIdentifier createFromParcel(final Parcel source) {
            return new FieldIdentifier(source);
        }

        @Override
        public FieldIdentifier[] newArray(final int size) {
            return new FieldIdentifier[size];
        }
    };
    private static final String TAG = "FieldIdentifier";
    private final String mFieldName;
    private final String mRequestBlock;
    private ProductIdentifier mProductIdentifier;

    /**
     * The product identifier comes from the model of the field's enclosing block, while the block
     * name and field name come from the field's own model, so the field must already belong to a
     * block.
     */
    public FieldIdentifier(final LayoutFieldView fieldView) {
        this(fieldView.getBlock().getModel().getProductIdentifier(), fieldView.getModel().getRequestBlock(),
                fieldView.getModel().getName());
    }

    public FieldIdentifier(final ProductIdentifier productIdentifier, final String requestBlock,
            final String fieldName) {
        this.mProductIdentifier = productIdentifier;
        this.mRequestBlock = requestBlock;
        this.mFieldName = fieldName;
    }

    /**
     * Reads must follow the write order in writeToParcel: product identifier, then request block,
     * then field name. Reordering either side would silently swap the two strings.
     */
    public FieldIdentifier(final Parcel source) {
        mProductIdentifier = source.readParcelable(ProductIdentifier.class.getClassLoader());
        mRequestBlock = source.readString();
        mFieldName = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ( !(o instanceof FieldIdentifier)) {
            return false;
        }

        final FieldIdentifier that = (FieldIdentifier) o;

        // Each part is compared null-safely, so two identifiers with a null product and the same
        // block and name are equal.
        if (mProductIdentifier != null ? !mProductIdentifier.equals(that.mProductIdentifier)
                : that.mProductIdentifier != null) {
            return false;
        }
        if (mRequestBlock != null ? !mRequestBlock.equals(that.mRequestBlock) : that.mRequestBlock != null) {
            return false;
        }
        return mFieldName != null ? mFieldName.equals(that.mFieldName) : that.mFieldName == null;

    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        return mProductIdentifier;
    }

    @Override
    public String getRequestBlock() {
        return mRequestBlock;
    }

    @Override
    public int hashCode() {
        // Uses the same three parts as equals, with null counting as 0, so equal identifiers
        // always give equal hashes.
        int result = mProductIdentifier != null ? mProductIdentifier.hashCode() : 0;
        result = 31 * result + (mRequestBlock != null ? mRequestBlock.hashCode() : 0);
        result = 31 * result + (mFieldName != null ? mFieldName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FieldIdentifier{" +
                "productIdentifier=" + mProductIdentifier +
                " block=" + mRequestBlock +
                " field=" + mFieldName +
                "}";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(mProductIdentifier, flags);
        dest.writeString(mRequestBlock);
        dest.writeString(mFieldName);
    }
}
