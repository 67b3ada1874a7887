/*
 * Describes one authorization server: its auth, done and registration-done URIs, the query
 * parameter names that carry the code, error and error description, and a label and logo
 * identifier. Instances come from a database cursor row via fromCursor, from a Parcel via CREATOR,
 * or from the seven-argument constructor. writeToParcel and the Parcel constructor must keep the
 * same field order. The database id and backend are transient and are set only on the cursor and
 * Parcel paths, so they stay 0 and null when either public constructor is used.
 */
package de.rendavia.mticket.model.tconnect;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rendavia.mticket.model.BaseModel;

public class TConnectServer extends BaseModel implements Parcelable {
    private String auth_uri;
    /**
     * Transient, so Java serialization skips it; it is filled only from the cursor's backend
     * column or from a Parcel.
     */
    private transient String mtBackend;
    /**
     * Row id taken from the _ID column; it stays 0 when the instance was not loaded from a cursor
     * or Parcel.
     */
    private transient long mtDBid;
    private String done_uri;
    private String id;
    private String label;
    private String logo_resource_identifier;
    private String registration_done_uri;
    private String request_code_parameter;
    private String request_error_parameter;
    private String request_error_description_parameter;

    /**
     * Rebuilds instances through the protected Parcel constructor; newArray only allocates an
     * array of the requested size with every slot null.
     */
    public static final Parcelable.Creator<TConnectServer> CREATOR = new Parcelable.Creator<TConnectServer>() {
        @Override
        public TConnectServer createFromParcel(Parcel in) {
            return new TConnectServer(in);
        }

        @Override
        public TConnectServer[] newArray(int size) {
            return new TConnectServer[size];
        }
    };

    /**
     * Copies the row at the cursor's current position, so the caller must already have moved the
     * cursor onto a row. Column names differ from field names, e.g. request_code_param fills
     * request_code_parameter and logo_ident fills logo_resource_identifier, so a column rename
     * must be mirrored here.
     */
    public static TConnectServer fromCursor(Cursor cursor) {
        TConnectServer tConnectServer = new TConnectServer();
        tConnectServer.mtDBid = cursor.getLong(cursor.getColumnIndex("_ID"));
        tConnectServer.mtBackend = cursor.getString(cursor.getColumnIndex("backend"));
        tConnectServer.id = cursor.getString(cursor.getColumnIndex("server_id"));
        tConnectServer.auth_uri = cursor.getString(cursor.getColumnIndex("auth_uri"));
        tConnectServer.done_uri = cursor.getString(cursor.getColumnIndex("done_uri"));
        tConnectServer.registration_done_uri = cursor.getString(cursor.getColumnIndex("registration_done_uri"));
        tConnectServer.request_code_parameter = cursor.getString(cursor.getColumnIndex("request_code_param"));
        tConnectServer.request_error_parameter = cursor.getString(cursor.getColumnIndex("request_error_param"));
        tConnectServer.request_error_description_parameter = cursor.getString(cursor.getColumnIndex("request_error_desc_param"));
        tConnectServer.label = cursor.getString(cursor.getColumnIndex("label"));
        tConnectServer.logo_resource_identifier = cursor.getString(cursor.getColumnIndex("logo_ident"));
        return tConnectServer;
    }

    public TConnectServer() {
    }

    public String getAuthUri() {
        return this.auth_uri;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public String getBackend() {
        return this.mtBackend;
    }

    public long getDatabaseId() {
        return this.mtDBid;
    }

    public String getDoneUri() {
        return this.done_uri;
    }

    public String getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public String getLogoResourceIdentifier() {
        return this.logo_resource_identifier;
    }

    public String getRegistrationDoneUri() {
        return this.registration_done_uri;
    }

    public String getRequestCodeParam() {
        return this.request_code_parameter;
    }

    /**
     * Both error parameter getters return null for instances built by the seven-argument
     * constructor, which never sets them.
     */
    @Nullable
    public String getRequestErrorDescriptionParameter() {
        return this.request_error_description_parameter;
    }

    @Nullable
    public String getRequestErrorParameter() {
        return this.request_error_parameter;
    }

    /**
     * Writes eleven values, starting with the database id as a long. The Parcel constructor reads
     * them in this exact order, so adding or moving a field means changing both, or values land in
     * the wrong fields.
     */
    @Override // android.os.Parcelable
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeLong(this.mtDBid);
        parcel.writeString(this.mtBackend);
        parcel.writeString(this.id);
        parcel.writeString(this.auth_uri);
        parcel.writeString(this.done_uri);
        parcel.writeString(this.registration_done_uri);
        parcel.writeString(this.request_code_parameter);
        parcel.writeString(this.request_error_parameter);
        parcel.writeString(this.request_error_description_parameter);
        parcel.writeString(this.label);
        parcel.writeString(this.logo_resource_identifier);
    }

    /**
     * Leaves the database id at 0 and the backend and both error parameter names null.
     */
    public TConnectServer(String id, String authUri, String doneUri, String registrationDoneUri, String requestCodeParam, String label, String logoResourceIdentifier) {
        this.id = id;
        this.auth_uri = authUri;
        this.done_uri = doneUri;
        this.registration_done_uri = registrationDoneUri;
        this.request_code_parameter = requestCodeParam;
        this.label = label;
        this.logo_resource_identifier = logoResourceIdentifier;
    }

    protected TConnectServer(Parcel in) {
        this.mtDBid = in.readLong();
        this.mtBackend = in.readString();
        this.id = in.readString();
        this.auth_uri = in.readString();
        this.done_uri = in.readString();
        this.registration_done_uri = in.readString();
        this.request_code_parameter = in.readString();
        this.request_error_parameter = in.readString();
        this.request_error_description_parameter = in.readString();
        this.label = in.readString();
        this.logo_resource_identifier = in.readString();
    }
}
