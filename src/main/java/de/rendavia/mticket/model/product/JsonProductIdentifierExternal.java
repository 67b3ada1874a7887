/*
 * Describes a product from a non-TICKeos backend as a type, a service and a string id, and writes
 * them out as a small JSON object. Type and service live in ProductIdentifier; this class adds
 * only the id, which is "-1" until setId is called. Equality, hashing and parceling each run the
 * superclass step first and then add the id.
 */
package de.rendavia.mticket.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A helper class to identify products from all TICKeos backends
 */
public class JsonProductIdentifierExternal extends ProductIdentifier {

    @SuppressWarnings("unused")
    private static final String TAG = "JsonProductIdentifierExternal";

    public static final String TYPE_EXTERNAL = "external";

    private String id = "-1";

    /**
     * Builds {"type":..,"service":..,"id":..} in that key order. If JSONStringer throws, the trace
     * is printed and whatever was written so far is returned.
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
        // Always reports external, whatever the id, type or service hold.
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof rather than a class check, and super.equals then compares type and
        // service before the ids are compared.
        if (!(o instanceof JsonProductIdentifierExternal)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        JsonProductIdentifierExternal that = (JsonProductIdentifierExternal) o;

        return getId().equals(that.getId());
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + getId().hashCode();
        // Folds the type in a second time on top of super.hashCode; equal objects still hash alike
        // because equals already requires the same type.
        result = 31 * result + getType().hashCode();
        return result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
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
        // The superclass writes type and service first, then the id, which is the same order the
        // Parcel constructor reads them back.
        super.writeToParcel(dest, flags);
        dest.writeString(this.id);
    }

    protected JsonProductIdentifierExternal(Parcel in) {
        super(in);
        this.id = in.readString();
    }

    public static final Parcelable.Creator<JsonProductIdentifierExternal> CREATOR = new Parcelable.Creator<JsonProductIdentifierExternal>() {
        @Override
        public JsonProductIdentifierExternal createFromParcel(Parcel source) {
            return new JsonProductIdentifierExternal(source);
        }

        @Override
        public JsonProductIdentifierExternal[] newArray(int size) {
            return new JsonProductIdentifierExternal[size];
        }
    };
}
