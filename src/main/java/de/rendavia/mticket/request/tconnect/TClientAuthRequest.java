package de.rendavia.mticket.request.tconnect;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.tconnect.TClientAuthRequestBody;
import de.rendavia.mticket.model.tconnect.TClientAuthResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Net request, which requests new tclient from a code which came from the tconnect auth request
 * before
 */
public class TClientAuthRequest extends TickeosPostRequest<TClientAuthResponse> {

    /**
     * Constructor of the TClientAuthRequest
     *
     * @param context            current This Context
     * @param tClientAuthBody    Body to post to the BE
     */
    public TClientAuthRequest(Context context, TClientAuthRequestBody tClientAuthBody) {
        // The body is serialized at construction; later changes to tClientAuthBody are not sent.
        super(context, BackendManager.getActiveBackend().getTClientAuthUrl(), GsonUtils.getGson()
                .toJson(tClientAuthBody));
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // Needs a logged-in user, unlike TConnectAuthRequest, which runs without login.
        return true;
    }

    /**
     * Creates a new Object of Class <T> as result of the http request
     *
     * @param baseResponse Response of the http request containing http status code and body
     * @return A new TClientAuth Response Object of the http raw response body
     */
    @Override
    protected TClientAuthResponse createResponseObject(BaseHttpResponse baseResponse) {

        // The status code is read but not used, so error responses are parsed like successful
        // ones.
        baseResponse.getHttpResponseStatus().getStatusCode();
        // A null or empty body yields null instead of an exception.
        return GsonUtils.getGson().fromJson(baseResponse.getBody(), TClientAuthResponse.class);
    }
}
