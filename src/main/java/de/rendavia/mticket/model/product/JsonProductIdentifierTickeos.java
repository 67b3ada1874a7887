/*
 * Identifies a product from the TICKeos backend itself by a numeric id. Both public constructors
 * fix the type to "TICKeos" and the service to "tickeos". Serialization, equality, hashing and
 * parceling extend the ProductIdentifier base with the int id. isExternalProduct always returns
 * false, which tells these identifiers apart from external ones.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONStringer;

public class JsonProductIdentifierTickeos extends ProductIdentifier {
    @SuppressWarnings("unused")
    private static final String TAG = "JsonProductIdentifierTickeos";

    // The TICKeos product type
    public static final String TYPE_TICKEOS = "TICKeos";

    // The service name used for TICKeos products
    public static final String SERVICE_TICKEOS = "tickeos";

    /**
     * Stays -1 when the no-arg constructor is used and setId is never called.
     */
    private int id = -1;

    /**
     * Constructor with a TICKeos product id.
     *
     * @param productId the TICKeos product id
     */
    public JsonProductIdentifierTickeos(int productId) {
        this.id = productId;
        setType(TYPE_TICKEOS);
        setService(SERVICE_TICKEOS);
    }

    public JsonProductIdentifierTickeos() {
        setType(TYPE_TICKEOS);
        setService(SERVICE_TICKEOS);
    }

    /**
     * For id 123456 this yields {"type":"TICKeos","service":"tickeos","id":123456}, with the id as
     * a JSON number. If a JSONException occurs, the partial output is returned.
     */
    @Override
    public String getSerializedJsonString() {

        JSONStringer js = new JSONStringer();
        try {
            js.object();
            js.key(TYPE).value(getType());
            js.key(SERVICE).value(getService());
            js.key(ID).value(getId());
            js.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return js.toString();
    }

    @Override
    public boolean isExternalProduct() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JsonProductIdentifierTickeos)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        JsonProductIdentifierTickeos that = (JsonProductIdentifierTickeos) o;

        // Reached only after super.equals has matched type and service, so identifiers that share
        // an id but differ in service stay unequal.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + getId();
        result = 31 * result + getType().hashCode();
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return getSerializedJsonString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The int comes after the two strings written by super, and the Parcel constructor reads
        // it back in that same place.
        dest.writeInt(this.id);
    }

    protected JsonProductIdentifierTickeos(Parcel in) {
        super(in);
        this.id = in.readInt();
    }

    public static final Creator<JsonProductIdentifierTickeos> CREATOR = new Creator<JsonProductIdentifierTickeos>() {
        @Override
        public JsonProductIdentifierTickeos createFromParcel(Parcel source) {
            return new JsonProductIdentifierTickeos(source);
        }

        @Override
        public JsonProductIdentifierTickeos[] newArray(int size) {
            return new JsonProductIdentifierTickeos[size];
        }
    };
}
