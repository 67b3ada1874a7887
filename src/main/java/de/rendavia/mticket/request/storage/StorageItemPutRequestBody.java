/*
 * Gson payload that writes one key/value pair into a storage. Both fields carry @Expose, so a Gson
 * instance that serializes only exposed fields still includes them as "key" and "value".
 */
package de.rendavia.mticket.request.storage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * StorageItemPutRequestBody contains the key and value sent when one item of a storage is created
 * or updated
 */
public class StorageItemPutRequestBody {

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("value")
    private String value;

    public StorageItemPutRequestBody(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
