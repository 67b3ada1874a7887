package de.rendavia.mticket.model.price;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * Base class for correction objects to be returned by the backend. Concrete implementations must
 * provide a typed field which contains the actual correction information.
 */
public abstract class Correction implements Parcelable, LayoutFieldIdentification {

    /**
     * Raw correction type as set through setType; the concrete subclass carries the typed value.
     */
    private String type;

    private ProductIdentifier productIdentifier;

    // Name of the field being corrected
    private String field_name;

    private String field_request_block;

    private String message;

    /**
     * Gets the raw type of the correction. Usually only needed internally.
     *
     * @return The raw correction type.
     * @see #type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the raw type of the correction.
     *
     * @param type The type value for this correction.
     * @see #type
     */
    public void setType(final String type) {
        this.type = type;
    }

    @Override
    public ProductIdentifier getProductIdentifier() {
        return productIdentifier;
    }

    @Override
    public String getFieldName() {
        return field_name;
    }

    @Override
    public String getRequestBlock() {
        return this.field_request_block;
    }

    /*
     * Get corrections's human readable message for the user.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public boolean hasMessage() {
        // A message counts only if it has at least one printable character, so whitespace-only
        // text reports false.
        return message != null && TextUtils.isGraphic(message);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("type=").append(type);
        sb.append(", productIdentifier=").append(productIdentifier);
        sb.append(", field_name=").append(field_name);
        sb.append(", field_request_block=").append(field_request_block);
        sb.append(", message=").append(message);
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Read order must match writeToParcel field for field; subclasses call this first and then
     * read their own value.
     */
    protected void readFromParcel(final Parcel in) {
        type = in.readString();
        productIdentifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        field_name = in.readString();
        field_request_block = in.readString();
        message = in.readString();
    }

    /**
     * Writes the base fields in a fixed order that readFromParcel relies on; subclasses append
     * their value after this.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(type);
        dest.writeParcelable(productIdentifier, flags);
        dest.writeString(field_name);
        dest.writeString(field_request_block);
        dest.writeString(message);
    }
}
