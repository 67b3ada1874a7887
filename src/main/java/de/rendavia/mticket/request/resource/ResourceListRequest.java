package de.rendavia.mticket.request.resource;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.resource.ResourceListResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

/**
 * Net request, which requests all resources on the backend
 */
public class ResourceListRequest extends TickeosPostRequest<ResourceListResponse> {
    public ResourceListRequest(Context context) {
        // An empty JSON object is posted because the endpoint takes a POST but needs no
        // parameters.
        super(context, BackendManager.getActiveBackend().getResourceListUrl(), "{}");
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // The resource list is fetched without login, so it works before the user signs in.
        return false;
    }

    /**
     * Creates a new Object of Class <T> as result of the http request
     *
     * @param baseResponse Response of the http request containing http status code and body
     * @return A new ResourceListResponse of the http raw response body
     */
    @Override
    protected ResourceListResponse createResponseObject(BaseHttpResponse baseResponse) {
        return GsonUtils.getGson()
                .fromJson(baseResponse.getBody(), ResourceListResponse.class);
    }

}
