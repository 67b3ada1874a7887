/*
 * Holds a simple shop product, which adds an identifier string to the data inherited from
 * TickeosLibraryBaseProduct and can be sent through an Android Parcel. The public constructor
 * copies the identifier from the shop data object. writeToParcel and the Parcel constructor each
 * let the superclass handle its own fields first and then handle the identifier, so the two must
 * keep the same order.
 */
package de.rendavia.mticket;

import android.os.Parcel;
import android.os.Parcelable;

public class TickeosLibrarySimpleProduct extends TickeosLibraryBaseProduct {
    /**
     * Creator Android uses to rebuild instances from a Parcel; createFromParcel delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<TickeosLibrarySimpleProduct> CREATOR = new Parcelable.Creator<TickeosLibrarySimpleProduct>() {
        public TickeosLibrarySimpleProduct createFromParcel(Parcel source) {
            return new TickeosLibrarySimpleProduct(source);
        }

        public TickeosLibrarySimpleProduct[] newArray(int size) {
            return new TickeosLibrarySimpleProduct[size];
        }
    };
    /**
     * Copied from getTMSIdentifier at construction and carried across parcelling as the last
     * string written.
     */
    private String mIdentifier;

    public TickeosLibrarySimpleProduct(TICKeosMobileShopSimpleProductData ticket) {
        super(ticket);
        mIdentifier = ticket.getTMSIdentifier();
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String toString() {
        return "TickeosLibrarySimpleProduct [mIdentifier=" + mIdentifier + ", getQuantity()=" + getQuantity() + ", getValidityBegin()=" + getValidityBegin() + ", getTariffZoneIdentifiers()=" + getTariffZoneIdentifiers() + ", getStartLocation()=" + getStartLocation() + ", getViaLocations()=" + getViaLocations() + ", getDestinationLocation()=" + getDestinationLocation() + ", getPrice()=" + getPrice() + ", getCurrency()=" + getCurrency() + "]";
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields so that the Parcel constructor, which reads in the
        // same order, gets it back as its last read.
        dest.writeString(this.mIdentifier);
    }

    protected TickeosLibrarySimpleProduct(Parcel in) {
        super(in);
        this.mIdentifier = in.readString();
    }
}
