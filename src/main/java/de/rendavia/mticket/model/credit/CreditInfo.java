/*
 * Describes one customer credit tied to a product and passes it between Android components as a
 * Parcel. Objects come from JSON through the no-argument constructor, or from stored rows through
 * the five-argument one, which also sets the local id. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, because a Parcel is read back strictly in sequence.
 */
package de.rendavia.mticket.model.credit;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.product.ProductIdentifier;

/**
 * A credit of the customer for a product, with a display name, description and credit text. The
 * database id is local and not part of the JSON.
 */
public class CreditInfo implements Parcelable {

    public static final Parcelable.Creator<CreditInfo> CREATOR = new Parcelable.Creator<CreditInfo>() {
        @Override
        public CreditInfo createFromParcel(Parcel in) {
            return new CreditInfo(in);
        }

        @Override
        public CreditInfo[] newArray(int size) {
            return new CreditInfo[size];
        }
    };

    /**
     * Transient, so JSON leaves it at 0; the Parcel still carries it, so the id survives passing
     * between components.
     */
    private transient long mDatabaseId;
    private ProductIdentifier identifier;
    private String name;
    private String description;
    /**
     * The snake-case name matches the JSON key directly, while the getter uses the camel-case
     * name.
     */
    private String credit_text;

    /**
     * Used for deserialization; all fields stay null and the id stays 0 until the JSON fills them.
     */
    public CreditInfo() {
    }

    public CreditInfo(long databaseId, ProductIdentifier identifier, String name, String description, String creditText) {
        this.mDatabaseId = databaseId;
        this.identifier = identifier;
        this.name = name;
        this.description = description;
        this.credit_text = creditText;
    }

    public long getDatabaseId() {
        return mDatabaseId;
    }

    public ProductIdentifier getProductIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCreditText() {
        return credit_text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads in this order.
        dest.writeLong(mDatabaseId);
        // writeParcelable also records the concrete class, so the reader can rebuild the
        // identifier.
        dest.writeParcelable(identifier, flags);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(credit_text);
    }

    /**
     * Reached only through CREATOR; each read consumes the next value written by writeToParcel, so
     * adding a field means adding it in the same position in both methods.
     */
    protected CreditInfo(Parcel in) {
        mDatabaseId = in.readLong();
        // The identifier's own class loader is passed so the Parcel can find the ProductIdentifier
        // class when rebuilding it.
        identifier = in.readParcelable(ProductIdentifier.class.getClassLoader());
        name = in.readString();
        description = in.readString();
        credit_text = in.readString();
    }
}
