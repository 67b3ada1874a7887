package de.rendavia.mticket.request.storage;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.storage.StorageResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosRequest;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * Net request, to delete a whole or a particular storage
 */
public class StorageDeleteRequest extends TickeosRequest<StorageResponse> {

    /**
     * Used as the log tag when setting the HTTP method fails.
     */
    private static final String TAG = StorageDeleteRequest.class.getSimpleName();

    /**
     * Deletes the storage with the given name (if it exists)
     *
     * @param context current This Context
     * @param storageName Delete the storage with this name
     */

    public StorageDeleteRequest(Context context, String storageName) {
        // A null or missing storage name is passed straight into the URL builder, so the name
        // alone picks between deleting one storage and what the backend does otherwise.
        super(context, BackendManager.getActiveBackend().getCustomerStorageUrl(storageName));
        // The Content-Type header is set in the constructor, before the connection opens, since
        // request properties cannot change after connecting.
        mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }

    /**
     * Deletes the item with the given key in the storage with the given name (if they exist)
     *
     * @param context current This Context
     * @param storageName Delete the storage item with this key in the storage with this name
     * @param key key of the item to delete
     */
    public StorageDeleteRequest(Context context, String storageName, String key) {
        // The key is appended without URL-encoding, so a key with "/" or "?" changes the path that
        // gets deleted.
        super(context, BackendManager.getActiveBackend().getCustomerStorageUrl(storageName + "/values/" + key));
        mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    protected void setRequestMethod(HttpURLConnection connection) {
        try {
            // A ProtocolException is only logged, so the request then goes out with the
            // connection's previous method.
            connection.setRequestMethod(RequestMethod.DELETE.key);
        } catch (ProtocolException e) {
            LogCat.e(TAG, e.getMessage());
        }
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    protected StorageResponse createResponseObject(BaseHttpResponse baseHttpResponse) {
        return GsonUtils.getGson()
                .fromJson(baseHttpResponse.getBody(), StorageResponse.class);
    }
}
