/*
 * Describes one error reported by the storage service: a uid, a code, an untyped reference and a
 * JSON data object, mapped from the same-named JSON keys by Gson. It is a plain mutable holder
 * with getters and setters. equals and hashCode cover all four fields, and toString renders them
 * as "errorUid: …, errorCode: …, ref: …, data: …".
 */
package de.rendavia.mticket.model.storage;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class StorageError {

    @Expose
    @SerializedName("errorUid")
    private String errorUid;

    @Expose
    @SerializedName("errorCode")
    private String errorCode;

    /**
     * Declared as Object, so Gson deserialises whatever JSON arrives into its generic types, such
     * as strings, numbers, maps or lists.
     */
    @Expose
    @SerializedName("ref")
    private Object ref;

    /**
     * JsonObject compares by content, so equals treats two errors with the same data members as
     * equal.
     */
    @Expose
    @SerializedName("data")
    private JsonObject data;

    public StorageError() {
    }

    public StorageError(String errorUid, String errorCode, Object ref, JsonObject data) {
        super();
        this.errorUid = errorUid;
        this.errorCode = errorCode;
        this.ref = ref;
        this.data = data;
    }

    public JsonObject getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorUid() {
        return errorUid;
    }

    public Object getRef() {
        return ref;
    }

    public void setData(JsonObject data) {
        this.data = data;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorUid(String uid) {
        this.errorUid = uid;
    }

    public void setRef(Object ref) {
        this.ref = ref;
    }

    @NonNull
    @Override
    public String toString() {
        // Null fields print as "null"; for example, a code-only error gives "errorUid: null,
        // errorCode: E1, ref: null, data: null".
        String out = "";
        out += "errorUid: " + errorUid + ", ";
        out += "errorCode: " + errorCode + ", ";
        out += "ref: " + ref + ", ";
        out += "data: " + data;
        return out;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // All four fields must match; differing refs alone make two errors unequal.
        StorageError that = (StorageError) o;
        return Objects.equals(errorUid, that.errorUid) &&
                Objects.equals(errorCode, that.errorCode) &&
                Objects.equals(ref, that.ref) &&
                Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errorUid, errorCode, ref, data);
    }
}
