/*
 * Holds a location's type, identifier, name, region and an optional geographic point. An instance
 * is built from a model location, copied from another implementation of the same interface, or
 * restored from a Parcel. Only getters are exposed. The Parcelable support lets instances travel
 * inside intents and bundles and be rebuilt through CREATOR.
 */
package de.rendavia.mticket;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.location.BaseLocation;

public class TICKeosMobileShopLocationImpl implements TICKeosMobileShopLocation, Parcelable {
    public TICKeosMobileShopLocationImpl(final BaseLocation baseLocation) {
        mType = baseLocation.getType();
        mIdentifier = baseLocation.getId();
        mName = baseLocation.getName();
        mRegion = baseLocation.getRegion();

        // The geographic point is built only when the model location reports having one; otherwise
        // it stays null.
        if (baseLocation.hasLocation()) {
            Location tmpLocation = new Location("mobileshop");
            tmpLocation.setLatitude(baseLocation.getLatitude());
            tmpLocation.setLongitude(baseLocation.getLongitude());
            mGeoLocation = tmpLocation;
        } else {
            mGeoLocation = null;
        }
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other corrupts every field after the change.
     */
    public TICKeosMobileShopLocationImpl(Parcel in) {
        mType = in.readInt();
        mIdentifier = in.readString();
        mName = in.readString();
        mRegion = in.readString();
        // A null point written by writeToParcel comes back as null here.
        mGeoLocation = in.readParcelable(Location.class.getClassLoader());
    }

    public TICKeosMobileShopLocationImpl(final TICKeosMobileShopLocation tmslocation) {
        mType = tmslocation.getTMSType();
        mIdentifier = tmslocation.getTMSIdentifier();
        mName = tmslocation.getTMSName();
        mRegion = tmslocation.getTMSRegion();

        Location tmsGeoLocation = tmslocation.getTMSGeoLocation();
        if (tmsGeoLocation != null) {
            // Location's copy constructor gives this instance its own Location, so later changes
            // to the source's point do not reach it.
            mGeoLocation = new Location(tmsGeoLocation);
        } else {
            mGeoLocation = null;
        }
    }

    @Override
    public int getTMSType() {
        return mType;
    }

    @Override
    public String getTMSIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getTMSName() {
        return mName;
    }

    @Override
    public String getTMSRegion() {
        return mRegion;
    }

    @Override
    public Location getTMSGeoLocation() {
        return mGeoLocation;
    }

    private int mType;
    private String mIdentifier;
    private String mName;
    private String mRegion;
    private Location mGeoLocation; // optional

    /**
     * Parcelable requires this static CREATOR, which the platform uses to rebuild instances and
     * arrays from a Parcel.
     */
    public static final Creator<TICKeosMobileShopLocationImpl> CREATOR = new Parcelable.Creator<TICKeosMobileShopLocationImpl>() {
        @Override
        public TICKeosMobileShopLocationImpl createFromParcel(Parcel source) {
            return new TICKeosMobileShopLocationImpl(source);
        }

        @Override
        public TICKeosMobileShopLocationImpl[] newArray(int size) {
            return new TICKeosMobileShopLocationImpl[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeString(mIdentifier);
        dest.writeString(mName);
        dest.writeString(mRegion);
        dest.writeParcelable(mGeoLocation, flags);
    }
}
