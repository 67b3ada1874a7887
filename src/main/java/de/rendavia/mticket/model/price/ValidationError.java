/*
 * Describes a validation error located by product identifier, request block and field name,
 * carrying a message and a code. It implements the same identification interface as corrections,
 * so errors and corrections can be matched against layout fields the same way. writeToParcel and
 * the Parcel constructor share one fixed field order. equals and hashCode compare all five fields
 * by value, so equal errors collapse in hash-based collections.
 */
package de.rendavia.mticket.model.price;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.ProductIdentifier;

public class ValidationError implements Parcelable, LayoutFieldIdentification {
    private static final String TAG = "ValidationError";

    private ProductIdentifier identifier;
    private String field_name;
    private String field_request_block;
    private String error_message;
    private String error_code;

    public ValidationError() {
    }

    /**
     * Leaves identifier, block and field name null, so isGlobalError returns true for such an
     * error.
     */
    public ValidationError(final String error_message) {
        this.error_message = error_message;
    }

    /**
     * Identifier and error code stay null with this constructor.
     */
    public ValidationError(String request_block, String field_name, String error_message) {
        field_request_block = request_block;
        this.field_name = field_name;
        this.error_message = error_message;
    }

    public ProductIdentifier getProductIdentifier() {
        return identifier;
    }

    public String getFieldName() {
        return field_name;
    }

    public String getRequestBlock() {
        return field_request_block;
    }

    public String getErrorMessage() {
        return error_message;
    }

    public String getErrorCode() {
        return error_code;
    }

    /**
     * An empty string counts as no message; unlike Correction.hasMessage, a whitespace-only string
     * still counts as a message here.
     */
    public boolean hasErrorMessage() {
        return error_message != null && error_message.length() > 0;
    }

    /**
     * An error is global when either the block or the field name is null or empty, because both
     * are needed to locate one field. For example, block "a" with field name "" gives true, while
     * "a" with "b" gives false.
     */
    public boolean isGlobalError() {
        return (field_request_block == null || field_request_block.length() == 0) || (field_name == null || field_name.length() == 0);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ValidationError{");
        sb.append("identifier=").append(identifier);
        sb.append(", field_name=").append(field_name);
        sb.append(", field_request_block=").append(field_request_block);
        sb.append(", error_message=").append(error_message);
        sb.append(", error_code=").append(error_code);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order is identifier, block, field name, message, code. The Parcel constructor must
        // read in exactly this order, because a parcel carries no field names.
        dest.writeParcelable(identifier, flags);
        dest.writeString(field_request_block);
        dest.writeString(field_name);
        dest.writeString(error_message);
        dest.writeString(error_code);
    }

    public static final Creator<ValidationError> CREATOR = new Creator<ValidationError>() {
        @Override
        public ValidationError createFromParcel(final Parcel source) {
            return new ValidationError(source);
        }

        @Override
        public ValidationError[] newArray(final int size) {
            return new ValidationError[size];
        }
    };

    public ValidationError(final Parcel in) {
        identifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        field_request_block = in.readString();
        field_name = in.readString();
        error_message = in.readString();
        error_code = in.readString();
    }

    /**
     * Null-safe comparison of all five fields, where two nulls count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ValidationError)) return false;

        final ValidationError that = (ValidationError) o;

        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null)
            return false;
        if (field_name != null ? !field_name.equals(that.field_name) : that.field_name != null)
            return false;
        if (field_request_block != null ? !field_request_block.equals(that.field_request_block) : that.field_request_block != null)
            return false;
        if (error_message != null ? !error_message.equals(that.error_message) : that.error_message != null)
            return false;
        return error_code != null ? error_code.equals(that.error_code) : that.error_code == null;

    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals using the multiply-by-31 scheme, with null
        // contributing 0, which keeps hashCode consistent with equals.
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (field_name != null ? field_name.hashCode() : 0);
        result = 31 * result + (field_request_block != null ? field_request_block.hashCode() : 0);
        result = 31 * result + (error_message != null ? error_message.hashCode() : 0);
        result = 31 * result + (error_code != null ? error_code.hashCode() : 0);
        return result;
    }
}
