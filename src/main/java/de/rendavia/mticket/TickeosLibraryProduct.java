/*
 * Describes a product chosen by the user, adding owner and product identifiers and a list of
 * sub-product identifiers to the base product data. The constructor collects the tariff level,
 * comfort level and customer type identifiers into the sub-product list, in that order, when each
 * has visible characters. writeToParcel and the Parcel constructor must write and read fields in
 * the same order: base fields first, then owner, product identifier, and a presence byte before
 * the sub-product list.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The class {@link TickeosLibraryProduct} represents a product produced by the user
 * selection.
 */
public class TickeosLibraryProduct extends TickeosLibraryBaseProduct {

    /**
     * Logging tag.
     */
    public static final String TAG = "TickeosLibraryProduct";

    /**
     * The product owner identifier.
     */
    private String mProductOwnerIdentifier;

    /**
     * the product identifier.
     */
    private String mProductIdentifier;

    /**
     * The sub product identifier list of the selected product.
     */
    private List<String> mSubProducts = new ArrayList<>();

    /**
     * Public constructor.
     *
     * @param pProduct The {@link TICKeosMobileShopProductData} for generation
     *                 the {@link TickeosLibraryProduct}.
     */
    public TickeosLibraryProduct(TICKeosMobileShopProductData pProduct) {
        // The base constructor throws IllegalArgumentException on a null argument, so the later
        // reads of pProduct never see null.
        super(pProduct);

        mProductOwnerIdentifier = pProduct.getTMSProductOwnerIdentifier();
        mProductIdentifier = pProduct.getTMSProductIdentifier();

        // TextUtils.isGraphic skips blank or whitespace-only identifiers; for example a tariff
        // level of "  " is not added, while "A" is.
        if (pProduct.getTMSTariffLevelIdentifier() != null && TextUtils.isGraphic(pProduct.getTMSTariffLevelIdentifier())) {
            mSubProducts.add(pProduct.getTMSTariffLevelIdentifier());
        }
        if (pProduct.getTMSComfortLevelIdentifier() != null && TextUtils.isGraphic(pProduct.getTMSComfortLevelIdentifier())) {
            mSubProducts.add(pProduct.getTMSComfortLevelIdentifier());
        }
        if (pProduct.getTMSCustomerTypeIdentifier() != null && TextUtils.isGraphic(pProduct.getTMSCustomerTypeIdentifier())) {
            mSubProducts.add(pProduct.getTMSCustomerTypeIdentifier());
        }
    }

    /**
     * Retrieves the product identifier.
     *
     * @return The product identifier.
     */
    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    /**
     * Retrieves the product owner identifier.
     *
     * @return The product owner identifier.
     */
    public String getProductOwnerIdentifier() {
        return mProductOwnerIdentifier;
    }

    /**
     * Gets the list of sub products of the selected product.
     *
     * @return List of sub product identifiers.
     */
    public List<String> getSubProducts() {
        return mSubProducts;
    }

    @Override
    public String toString() {
        return "TickeosLibraryProduct [mProductOwnerIdentifier=" + mProductOwnerIdentifier + ", mProductIdentifier="
                + mProductIdentifier + ", mSubProducts=" + mSubProducts + ", getQuantity()=" + getQuantity()
                + ", getValidityBegin()=" + getValidityBegin() + ", getTariffZoneIdentifiers()="
                + getTariffZoneIdentifiers() + ", getStartLocation()=" + getStartLocation() + ", getViaLocations()="
                + getViaLocations() + ", getDestinationLocation()=" + getDestinationLocation() + ", getPrice()="
                + getPrice() + ", getCurrency()=" + getCurrency() + "]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first because the Parcel constructor calls super(in) before reading the
        // fields of this class.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mProductOwnerIdentifier);
        dest.writeString(this.mProductIdentifier);
        // A byte of 0 or 1 marks whether the list follows, which lets the reader restore null
        // instead of an empty list.
        if (this.mSubProducts == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.mSubProducts);
        }
    }

    /**
     * Creator the Android framework uses to rebuild instances from a Parcel through the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<TickeosLibraryProduct> CREATOR = new Parcelable.Creator<TickeosLibraryProduct>() {
        @Override
        public TickeosLibraryProduct createFromParcel(Parcel source) {
            return new TickeosLibraryProduct(source);
        }

        @Override
        public TickeosLibraryProduct[] newArray(int size) {
            return new TickeosLibraryProduct[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote: base fields through super(in), then owner,
     * product identifier, flag byte and list.
     */
    protected TickeosLibraryProduct(Parcel in) {
        super(in);
        this.mProductOwnerIdentifier = in.readString();
        this.mProductIdentifier = in.readString();
        // When the flag byte is 0 the sub-product list stays null, so callers of getSubProducts
        // must handle null after unparcelling, unlike after the data constructor, which always
        // leaves a list.
        if (in.readByte() == 1) {
            this.mSubProducts = new ArrayList<>();
            in.readList(this.mSubProducts, String.class.getClassLoader());
        } else {
            this.mSubProducts = null;
        }
    }
}
