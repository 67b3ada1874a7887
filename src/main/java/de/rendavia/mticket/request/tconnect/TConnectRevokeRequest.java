package de.rendavia.mticket.request.tconnect;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.tconnect.TConnectRevokeResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Net request, which requests tconnect revoke on the backend
 */
public class TConnectRevokeRequest extends TickeosPostRequest<TConnectRevokeResponse> {

    /**
     * Constructor of the TConnectRevokeRequest
     *
     * @param context     current This Context
     * @param revokeInput Body to post to the BE
     */
    public TConnectRevokeRequest(Context context,
                                 @NonNull JsonObject revokeInput) {
        // The JSON is sent as given via toString(), bypassing the shared Gson settings; @NonNull
        // marks that null is not accepted.
        super(context, BackendManager.getActiveBackend().getTConnectRevokeUrl(), revokeInput.toString());
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Revoking requires a logged-in customer.
        return true;
    }

    /**
     * Creates a new Object of Class <T> as result of the http request
     *
     * @param baseResponse Response of the http request containing http status code and body
     * @return A new TConnectRevoke Response Object of the http raw response body
     */
    @Override
    protected TConnectRevokeResponse createResponseObject(BaseHttpResponse baseResponse) {
        // A null or empty body yields null rather than an exception.
        return GsonUtils.getGson().fromJson(baseResponse.getBody(), TConnectRevokeResponse.class);
    }

}
