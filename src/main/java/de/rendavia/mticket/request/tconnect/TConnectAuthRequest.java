package de.rendavia.mticket.request.tconnect;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.tconnect.TConnectAuthRequestBody;
import de.rendavia.mticket.model.tconnect.TConnectAuthResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Net request, which requests new tconnect code on the backend
 */
public class TConnectAuthRequest extends TickeosPostRequest<TConnectAuthResponse> {

    /**
     * Constructor of the TConnectAuthRequest
     *
     * @param context                   current This Context
     * @param tConnectAuthRequestBody   Body to post to the BE
     */
    public TConnectAuthRequest(Context context,
                               final TConnectAuthRequestBody tConnectAuthRequestBody) {
        // The body is serialized at construction; later changes to the input are not sent.
        super(context, BackendManager.getActiveBackend().getTConnectAuthUrl(),
                GsonUtils.getGson().toJson(tConnectAuthRequestBody));
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Runs without login, unlike the other tconnect requests in this package.
        return false;
    }

    /**
     * Creates a new Object of Class <T> as result of the http request
     *
     * @param baseResponse Response of the http request containing http status code and body
     * @return A new TConnectAuth Response Object of the http raw response body
     */
    @Override
    protected TConnectAuthResponse createResponseObject(BaseHttpResponse baseResponse) {
        // A null or empty body yields null rather than an exception.
        return GsonUtils.getGson().fromJson(baseResponse.getBody(), TConnectAuthResponse.class);
    }

}
