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
 * Net request, to get a specific or all storages
 */
public class StorageGetRequest extends TickeosRequest<StorageResponse> {

    /**
     * Used as the log tag when setting the HTTP method fails.
     */
    private static final String TAG = StorageGetRequest.class.getSimpleName();


    /**
     * Gets all CustomerStorages via a GET Request to the backend
     *
     * @param context current This Context
     */
    public StorageGetRequest(Context context) {
        // Passing null asks the backend helper for the URL of all storages rather than a single
        // one.
        super(context, BackendManager.getActiveBackend().getCustomerStorageUrl(null));
    }


    /**
     * Gets a CustomerStorage with a given name via a GET Request to the backend
     *
     * @param context      current This Context
     * @param storageName  Name of the Storage to get
     */
    public StorageGetRequest(Context context, String storageName) {
        // The storage name goes into the URL as it is, without encoding.
        super(context, BackendManager.getActiveBackend().getCustomerStorageUrl(storageName));
    }

    @Override
    protected void setRequestMethod(HttpURLConnection connection) {
        try {
            // A ProtocolException is only logged; the connection keeps whatever method it already
            // had.
            connection.setRequestMethod(RequestMethod.GET.key);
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
