package de.rendavia.mticket;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.ParcelUtils;
import de.rendavia.mticket.model.cartprice.CartProduct;
import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.view.edittext.zone.ZoneCompoundView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * The {@link TickeosLibraryBaseProduct} is the base model class for every
 * product.
 */
public abstract class TickeosLibraryBaseProduct implements Parcelable {
    /**
     * The quantity attribute describes the number of tickets.
     */
    private int mQuantity = 1;

    /**
     * The validity begin describes the start date of purchased tickets as
     * millisecond timestamp, 0 if not set.
     */
    private long mValidityBegin;

    /**
     * A list contains identifiers of unique zones for a specific tariff.
     */
    private List<String> mTariffZoneIdentifiers = new ArrayList<>();

    /**
     * The start location.
     */
    private BaseLocation mStartLocation;

    /**
     * A list of via locations.
     */
    private List<BaseLocation> mViaLocations;

    /**
     * The destination location.
     */
    private BaseLocation mDestinationLocation;

    /**
     * The price of the {@link TickeosLibraryBaseProduct}.
     */
    private BigDecimal mPrice;

    /**
     * The currency of {@link #mPrice}.
     * see #setCurrency()
     */
    private Currency mCurrency;

    /**
     * Public constructor.
     *
     * @param pData The product data to build this product from.
     */
    public TickeosLibraryBaseProduct(TICKeosMobileShopBaseProductData pData) {
        // Fails fast on null, so every later field read can assume product data is present.
        if (pData == null) {
            throw new IllegalArgumentException("productData is null");
        }

        // The quantity is taken as given, with no range check, and it replaces the field default
        // of 1.
        mQuantity = pData.getTMSQuantity();

        // The validity begin stays 0 when no date is given; getCartProduct treats 0 as no
        // validation date.
        if (pData.getTMSValidityBegin() != null) {
            mValidityBegin = pData.getTMSValidityBegin().getTime();
        }

        // A null or empty zone list keeps the empty ArrayList default, so the field is never null
        // after this constructor.
        if (pData.getTMSTariffZoneIdentifiers() != null && pData.getTMSTariffZoneIdentifiers().size() > 0) {
            mTariffZoneIdentifiers = ZoneCompoundView.sortZones(pData.getTMSTariffZoneIdentifiers());
        }

        if (pData.getTMSStartLocation() != null) {
            mStartLocation = convertMobileShopLocationToBaseLocation(pData.getTMSStartLocation());
        }

        // An empty source list still gives an empty non-null list, and hasViaLocation then reports
        // true.
        if (pData.getTMSViaLocations() != null) {
            ArrayList<BaseLocation> tmpList = new ArrayList<>();
            for (TICKeosMobileShopLocation tmsLocation : pData.getTMSViaLocations()) {
                tmpList.add(convertMobileShopLocationToBaseLocation(tmsLocation));
            }
            mViaLocations = tmpList;
        }

        if (pData.getTMSDestinationLocation() != null) {
            mDestinationLocation = convertMobileShopLocationToBaseLocation(pData.getTMSDestinationLocation());
        }

        if (pData.getTMSPrice() != null) {
            mPrice = pData.getTMSPrice();
        }

        // Blank or whitespace-only codes are skipped, leaving the currency null. A non-blank code
        // that is not ISO 4217 makes Currency.getInstance throw IllegalArgumentException.
        if (pData.getTMSCurrency() != null && TextUtils.isGraphic(pData.getTMSCurrency())) {
            mCurrency = Currency.getInstance(pData.getTMSCurrency());
        }
    }

    /**
     * This method converts a {@link TICKeosMobileShopLocation} to a
     * {@link BaseLocation}.
     *
     * @param pLocation The location to convert.
     * @return The converted location as a {@link BaseLocation}
     */
    public static BaseLocation convertMobileShopLocationToBaseLocation(TICKeosMobileShopLocation pLocation) {
        // Callers must filter out null locations first; a null element in the via list makes the
        // constructor throw here.
        if (pLocation == null) {
            throw new IllegalArgumentException("TICKeosMobileShopLocation is null");
        }

        BaseLocation location = new BaseLocation();
        location.setType(pLocation.getTMSType());
        location.setId(pLocation.getTMSIdentifier());
        location.setName(pLocation.getTMSName());
        location.setRegion(pLocation.getTMSRegion());
        // Called after type, id, name and region are set, so the complete name is built from the
        // final values.
        location.buildCompleteName();

        Location geoLocation = pLocation.getTMSGeoLocation();
        // Coordinates are narrowed from double to float, which drops precision beyond about seven
        // significant digits.
        if (geoLocation != null) {
            location.setLatitude((float) geoLocation.getLatitude());
            location.setLongitude((float) geoLocation.getLongitude());
        }

        return location;
    }

    /**
     * This method converts an {@link TickeosLibraryBaseProduct} to the
     * {@link CartProduct} product model.
     *
     * @param pProductIdentifier The {@link ProductIdentifier}.
     * @return The converted product as a {@link CartProduct} object.
     */
    public CartProduct getCartProduct(ProductIdentifier pProductIdentifier) {

        CartProduct cartProduct = new CartProduct();
        cartProduct.setProductIdentifier(pProductIdentifier);

        // 0 means no validity begin, so the cart product keeps its own default validation date.
        if (getValidityBegin() != 0) {
            GregorianCalendar validationDate = new GregorianCalendar();
            validationDate.setTimeInMillis(getValidityBegin());

            cartProduct.setValidationDate(validationDate);
        }

        cartProduct.setQuantity(getQuantity());

        // Each location and the zone list are copied only when present, so absent values never
        // overwrite defaults in the cart product.
        if (hasStartLocation()) {
            cartProduct.setStartLocation(getStartLocation());
        }
        if (hasViaLocation()) {
            cartProduct.setViaLocations(getViaLocations());
        }
        if (hasDestinationLocation()) {
            cartProduct.setDestinationLocation(getDestinationLocation());
        }
        if (hasTariffZoneIdentifiers()) {
            cartProduct.setZones(getTariffZoneIdentifiers());
        }

        return cartProduct;
    }

    /**
     * Gets the currency of the product.
     *
     * @return The currency of the product or null, if not defined.
     */
    public Currency getCurrency() {
        return mCurrency;
    }

    /**
     * Gets the destination location of the product.
     *
     * @return The destination location of the product or null, if not defined.
     */
    public BaseLocation getDestinationLocation() {
        return mDestinationLocation;
    }

    /**
     * The price of the product in the currency of mCurrency.
     *
     * @return The price of the product in {@link #getCurrency()} or null, if no price is defined.
     */
    public BigDecimal getPrice() {
        return mPrice;
    }

    /**
     * Gets the quantity of the user selected product.
     *
     * @return The quantity of the selected product.
     */
    public int getQuantity() {
        return mQuantity;
    }

    /**
     * Gets the start location of the product.
     *
     * @return The start location of the product or null, if not defined.
     */
    public BaseLocation getStartLocation() {
        return mStartLocation;
    }

    /**
     * Gets the product tariff zone identifiers.
     *
     * @return The list of zone identifiers.
     */
    public List<String> getTariffZoneIdentifiers() {
        return mTariffZoneIdentifiers;
    }

    /**
     * Gets the product validity begin date as millisecond timestamp.
     *
     * @return The timestamp of the validity begin.
     */
    public long getValidityBegin() {
        return mValidityBegin;
    }

    /**
     * Gets the list of via locations inside the product.
     *
     * @return The list of via locations.
     */
    public List<BaseLocation> getViaLocations() {
        return mViaLocations;
    }

    /**
     * Determines whether if this product has a currency or not.
     *
     * @return True, if this product defines a currency. Otherwise false.
     */
    public boolean hasCurrency() {
        return mCurrency != null;
    }

    /**
     * Determines whether if this product has a destination location or not.
     *
     * @return True, if this product defines a destination location. Otherwise
     * false.
     */
    public boolean hasDestinationLocation() {
        return mDestinationLocation != null;
    }

    /**
     * Determines whether if this product has a price or not.
     *
     * @return True, if this product defines a price. Otherwise false.
     */
    public boolean hasPrice() {
        return mPrice != null;
    }

    /**
     * Determines whether if this product has a start location or not.
     *
     * @return True, if this product defines a start location. Otherwise false.
     */
    public boolean hasStartLocation() {
        return mStartLocation != null;
    }

    /**
     * Determines whether if this product has tariff / zone identifiers or not.
     *
     * @return True, if this product defines tariff zones. Otherwise false.
     */
    public boolean hasTariffZoneIdentifiers() {
        return mTariffZoneIdentifiers != null && mTariffZoneIdentifiers.size() > 0;
    }

    /**
     * Determines whether if this product has a via location or not.
     *
     * @return True, if this product defines a via location. Otherwise false.
     */
    public boolean hasViaLocation() {
        return mViaLocations != null;
    }

    /**
     * Unlike the constructor, this does no blank check; null throws NullPointerException and an
     * unknown code throws IllegalArgumentException.
     */
    public void setCurrency(String pCurrency) {
        mCurrency = Currency.getInstance(pCurrency);
    }

    @Override
    public String toString() {
        return "TickeosLibraryProduct{" +
                "mQuantity=" + mQuantity + ", " +
                (mTariffZoneIdentifiers != null ? "mTariffZoneIdentifiers=" + mTariffZoneIdentifiers + ", " : "") +
                (mStartLocation != null ? "mStartLocation=" + mStartLocation + ", " : "") +
                (mViaLocations != null ? "mViaLocations=" + mViaLocations + ", " : "") +
                (mDestinationLocation != null ? "mDestinationLocation=" + mDestinationLocation + ", " : "") +
                (mPrice != null ? "mPrice=" + mPrice + ", " : "") +
                (mCurrency != null ? "mCurrency=" + mCurrency + ", " : "") +
                "mValidityBegin=" + mValidityBegin +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field; reordering either side
     * corrupts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mQuantity);
        dest.writeLong(this.mValidityBegin);
        // A marker byte separates a null zone list from an empty one, so null survives the parcel
        // round trip.
        if (this.mTariffZoneIdentifiers == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeList(this.mTariffZoneIdentifiers);
        }
        dest.writeParcelable(this.mStartLocation, flags);
        ParcelUtils.writeCollection(dest, this.mViaLocations, flags);
        dest.writeParcelable(this.mDestinationLocation, flags);
        dest.writeSerializable(this.mPrice);
        dest.writeSerializable(this.mCurrency);
    }

    /**
     * Converts an {@link TickeosLibraryBaseProduct} to the {@link CartProduct}
     * product model with sub products.
     *
     * @param pProductIdentifier The {@link ProductIdentifier}.
     * @return The converted {@link CartProduct} object.
     */
    public CartProduct getCartProduct(ProductIdentifier pProductIdentifier, Map<String, JsonObject> pSubProducts) {
        // The sub products are added on top of the base conversion, so both overloads share the
        // same field mapping.
        CartProduct cartProduct = getCartProduct(pProductIdentifier);
        cartProduct.setSubProducts(pSubProducts);
        return cartProduct;
    }

    /**
     * Converts an {@link TickeosLibraryBaseProduct} to the {@link CartProduct}
     * product model with sub products as a {@link JsonObject}.
     *
     * @param pProductIdentifier The {@link ProductIdentifier}.
     * @return The converted {@link CartProduct} object.
     */
    public CartProduct getCartProduct(ProductIdentifier pProductIdentifier, JsonObject pSubProducts) {
        CartProduct cartProduct = getCartProduct(pProductIdentifier);
        cartProduct.setSubProducts(pSubProducts);
        return cartProduct;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Subclasses must call this first
     * and then read their own fields.
     */
    protected TickeosLibraryBaseProduct(Parcel in) {
        this.mQuantity = in.readInt();
        this.mValidityBegin = in.readLong();
        // A marker of 0 restores the zone list as null, unlike the non-null default set by the
        // public constructor.
        if (in.readByte() == 1) {
            this.mTariffZoneIdentifiers = new ArrayList<>();
            in.readList(this.mTariffZoneIdentifiers, String.class.getClassLoader());
        } else {
            this.mTariffZoneIdentifiers = null;
        }
        this.mStartLocation = in.readParcelable(BaseLocation.class.getClassLoader());
        this.mViaLocations = ParcelUtils.readArrayList(in, BaseLocation.class.getClassLoader());
        this.mDestinationLocation = in.readParcelable(BaseLocation.class.getClassLoader());
        this.mPrice = (BigDecimal) in.readSerializable();
        this.mCurrency = (Currency) in.readSerializable();
    }
}
