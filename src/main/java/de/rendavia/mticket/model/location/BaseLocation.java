/*
 * Models a named place with an id, an optional region, coordinates, the search query that found it
 * and a timestamp. The display name joins name and region as "name, region" and is built lazily by
 * getCompleteName when it is missing or blank. Equality tries ids first, then complete names, then
 * name and region, while hashCode uses the complete name if set, otherwise name and region. The
 * parcel holds all nine fields in a fixed order, and the Parcel constructor reads them back in
 * that order.
 */
package de.rendavia.mticket.model.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;
import de.rendavia.mticket.model.BaseModel;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Base data model for all geographic locations.
 */
public class BaseLocation extends BaseModel implements Parcelable {

    /**
     * Gson type token for deserializing a JSON array into a List of BaseLocation.
     */
    public static final Type TYPE_LOCATION_LIST = new TypeToken<List<de.rendavia.mticket.model.location.BaseLocation>>() {}.getType();

    private int type = 0;
    private String id;
    private String name;
    private String region;

    // Combination of name and optional region.
    private String complete_name;

    // Search term that led to this location item.
    private String query;
    /**
     * transient keeps the time out of Gson JSON, but writeToParcel still includes it.
     */
    private transient long mtTime;
    /**
     * A value of 0 for either coordinate means "no location" to hasLocation.
     */
    private float lat;
    private float lon;

    public BaseLocation() {
    }

    /**
     * Uses the name as both complete name and query; region stays null.
     */
    public BaseLocation(String id, String name) {
        this.id = id;
        this.name = name;
        this.complete_name = name;
        this.query = name;
    }

    /**
     * Example: name "Berlin" with region "Mitte" gives "Berlin, Mitte". A null or empty region
     * leaves just "Berlin". The query is not set.
     */
    public BaseLocation(int type, String id, String name, String region) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.region = region;
        this.complete_name = name;
        if (region != null && region.length() > 0) {
            this.complete_name += ", " + region;
        }
    }

    /**
     * Takes complete_name as given, even if null or blank; getCompleteName rebuilds it later in
     * that case.
     */
    public BaseLocation(int type, String id, String name, String region, String complete_name,
                        float lat, float lon) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.region = region;
        this.complete_name = complete_name;
        this.lat = lat;
        this.lon = lon;
    }

    public void buildCompleteName() {
        // Rebuilds only when the stored complete name is null or has no printable character, so a
        // value set explicitly is kept. Example: region "  " is not graphic, so name "Hamburg"
        // stays "Hamburg".
        if ((complete_name == null) || !android.text.TextUtils.isGraphic(complete_name)) {
            String complete = name;

            if ((region != null) && android.text.TextUtils.isGraphic(region)) {
                StringBuilder b = new StringBuilder();
                b.append(name);
                b.append(", ");
                b.append(region);

                complete = b.toString();
            }

            setCompleteName(complete);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof de.rendavia.mticket.model.location.BaseLocation)) {
            return false;
        }


        de.rendavia.mticket.model.location.BaseLocation ol = (de.rendavia.mticket.model.location.BaseLocation) o;

        // Ids decide only when both objects have one; otherwise the comparison falls through.
        if (id != null && ol.id != null) {

            return id.equals(ol.id);

        } else if (complete_name != null) {

            // Reads the field directly without building it. A complete name that is built lazily
            // only takes part after getCompleteName has run on that object.
            return complete_name.equals(ol.complete_name);

        } else {

            return (name == null ? ol.name == null : name.equals(ol.name))
                    && (region == null ? ol.region == null : region.equals(ol.region));

        }
    }

    /**
     * Format string: "name, optional region".
     *
     * @return A human readable, complete name of this object.
     */
    public String getCompleteName() {
        // The first call may fill complete_name, which can change what hashCode returns for this
        // object.
        buildCompleteName();
        return complete_name;
    }

    /**
     * Get local ID of this object.
     */
    public String getId() {
        return id;
    }

    /**
     * Get the Latitude for Map-Display
     *
     * @return GPS-Location as WGS84 North
     */

    public float getLatitude() {
        return lat;
    }

    /**
     * Get the Longitude for Map-Display
     *
     * @return GPS-Location as WGS84 East
     */

    public float getLongitude() {
        return lon;
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public String getRegion() {
        return region;
    }

    public long getTime() {
        return mtTime;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns false when either coordinate is exactly 0, so a point on the equator or the prime
     * meridian counts as having no location.
     */
    public boolean hasLocation() {
        return (lat != 0) && (lon != 0);
    }

    @Override
    public int hashCode() {
        int result = 1;

        // Ignores id: the hash uses the complete name when set, otherwise name and region.
        if (complete_name == null) {
            result = (31 * result) + ((name == null) ? 0 : name.hashCode());
            result = (31 * result) + ((region == null) ? 0 : region.hashCode());
        } else {
            result = (31 * result) + ((complete_name == null) ? 0 : complete_name.hashCode());
        }

        return result;
    }

    public void setCompleteName(String complete_name) {
        this.complete_name = complete_name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLatitude(float lat) {
        this.lat = lat;
    }

    public void setLongitude(float lon) {
        this.lon = lon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setTime(long mtTime) {
        this.mtTime = mtTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Leaves out null id, name, region and complete name, and never includes query or time.
        return new StringBuilder().append("BaseLocation{").append("type=").append(this.type).
                append(", ").append(id != null ? "id=" + id + ", " : "").
                append(name != null ? "name=" + name + ", " : "").
                append(region != null ? "region=" + region + ", " : "").
                append(complete_name != null ? "complete_name=" + complete_name + ", " : "").
                append("lat=").append(this.lat).append(", ").
                append("lon=").append(this.lon).
                append('}').
                toString();
    }

    /*
        Parcelable constructor, writeToParcel and CREATOR
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor field for field, or
        // values shift into the wrong fields.
        dest.writeInt(type);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(region);
        dest.writeString(complete_name);
        dest.writeString(query);
        dest.writeFloat(lat);
        dest.writeFloat(lon);
        dest.writeLong(mtTime);
    }

    protected BaseLocation(Parcel in) {
        type = in.readInt();
        id = in.readString();
        name = in.readString();
        region = in.readString();
        complete_name = in.readString();
        query = in.readString();
        lat = in.readFloat();
        lon = in.readFloat();
        mtTime = in.readLong();
    }

    public static final Creator<BaseLocation> CREATOR = new Creator<BaseLocation>() {
        @Override
        public BaseLocation createFromParcel(Parcel in) {
            return new BaseLocation(in);
        }

        @Override
        public BaseLocation[] newArray(int size) {
            return new BaseLocation[size];
        }
    };
}
