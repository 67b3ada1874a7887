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
 * Net Request, to create and update the storage/key or the values of the customer
 */
public class StoragePutRequest extends TickeosRequest<StorageResponse> {

    /**
     * Used as the log tag when setting the HTTP method fails.
     */
    private static final String TAG = StoragePutRequest.class.getSimpleName();

    /**
     * Creates or updates the given CustomerStorages via a PUT Request to the backend
     *
     * @param context Current this context
     * @param storagePutRequestBody storage put body to post to the BE
     */
    public StoragePutRequest(Context context, StoragePutRequestBody storagePutRequestBody) {
        // Null selects the collection URL, so this variant writes all storages in the body at
        // once.
        super(context, BackendManager.getActiveBackend().getCustomerStorageUrl(null));
        setData(GsonUtils.getGson().toJson(storagePutRequestBody));
    }

    /**
     * Creates or updates the item with the given key in the given CustomerStorage via a PUT Request to the backend
     *
     * @param context Current this context
     * @param storageItemPutRequestBody storage put body to post to the BE
     * @param storageName Name of the storage (not the key)
     * @param storageKey key of the storage
     */
    public StoragePutRequest(Context context, StorageItemPutRequestBody storageItemPutRequestBody, String storageName, String storageKey) {
        // This path uses "/keys/" whereas single-item deletion uses "/values/"; the two
        // constructors address different URLs.
        super(context, BackendManager.getActiveBackend().getCustomerStorageUrl(storageName + "/keys/" + storageKey));
        setData(GsonUtils.getGson().toJson(storageItemPutRequestBody));
    }

    /**
     * Must run in the constructor, before the connection is opened, because headers cannot be set
     * afterwards.
     */
    private void setData(String data) {
        mConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Length comes from getBytes() with the platform default charset; it matches the declared
        // UTF-8 only while that default is UTF-8, e.g. "ä" counts as 2 bytes in UTF-8.
        mConnection.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
        mRequestBody = data;
    }

    @Override
    protected void setRequestMethod(HttpURLConnection connection) {
        try {
            // A ProtocolException is only logged, leaving the previous method on the connection.
            connection.setRequestMethod(RequestMethod.PUT.key);
            connection.setDoOutput(true);
        } catch (ProtocolException e) {
            LogCat.e(TAG, e.getMessage());
        }
    }

    /**
     * Creates a new Object of Class <T> as result of the http request
     *
     * @param baseHttpResponse Response of the http request containing http status code and body
     * @return A new Customer Storage Response Object as received from the BE response
     */
    @Override
    protected StorageResponse createResponseObject(BaseHttpResponse baseHttpResponse) {
        return GsonUtils.getGson()
                .fromJson(baseHttpResponse.getBody(), StorageResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired() {
        return true;
    }
}
