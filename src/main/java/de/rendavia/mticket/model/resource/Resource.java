/*
 * Describes one downloadable resource by identifier, content hash, MIME type, size and URL. Gson
 * fills it through the empty constructor, and code can build it through the five-argument
 * constructor. toString lists all five fields and then appends BaseModel's own string. For
 * Parcelable transport, the five fields are written and read in one fixed order, with size as an
 * int between mime_type and url.
 */
package de.rendavia.mticket.model.resource;

import android.os.Parcel;
import android.os.Parcelable;

import de.rendavia.mticket.model.BaseModel;

public class Resource extends BaseModel implements Parcelable {

    private String identifier;
    private String hash;
    private String mime_type;
    /**
     * Stays 0 when the JSON has no size, because Gson leaves primitive fields at their default.
     */
    private int size;
    private String url;

    public Resource() {
        //GSON
    }

    public Resource(String identifier, String hash, String mime_type, int size, String url) {
        this.identifier = identifier;
        this.hash = hash;
        this.mime_type = mime_type;
        this.size = size;
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getMimeType() {
        return mime_type;
    }

    public int getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Appends super.toString(), so the output ends with whatever BaseModel renders after "} ".
        return "Resource{" +
                "identifier='" + identifier + '\'' +
                ", hash='" + hash + '\'' +
                ", mime_type='" + mime_type + '\'' +
                ", size=" + size +
                ", url='" + url + '\'' +
                "} " + super.toString();
    }

    // ------------------------- Parcelable ------------------------- //

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order: identifier, hash, mime_type, size as int, url. Any change must be mirrored in the
     * Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.hash);
        dest.writeString(this.mime_type);
        dest.writeInt(this.size);
        dest.writeString(this.url);
    }

    /**
     * Restores the five fields in the order writeToParcel wrote them; nothing from BaseModel is
     * read or written by the parcel code here.
     */
    public Resource(Parcel in) {
        this.identifier = in.readString();
        this.hash = in.readString();
        this.mime_type = in.readString();
        this.size = in.readInt();
        this.url = in.readString();
    }

    public static final Parcelable.Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel source) {
            return new Resource(source);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };
}
