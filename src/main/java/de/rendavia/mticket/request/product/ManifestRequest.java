/*
 * Posts to the manifest endpoint of the active backend and parses the reply into BaseManifest,
 * using a Gson instance that reads dates in year-month-day form. Whether authentication is
 * required depends on the backend's features and on the session, so a guest or an unauthenticated
 * user sends the request without it.
 */
package de.rendavia.mticket.request.product;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.manifest.BaseManifest;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.session.MobileShopSession;

/**
 * Dynamic manifest request which will always be fired against configured endpoint.
 */
public class ManifestRequest extends TickeosPostRequest<BaseManifest> {

    public ManifestRequest(Context context) {
        super(context, BackendManager.getActiveBackend().getManifestUrl());
    }

    /**
     * All four checks must pass. Evaluation stops at the first false one, so the session is not
     * consulted when the backend lacks the major-customer feature.
     */
    @Override
    protected boolean isAuthenticationRequired() {
        //the requests only works for registered users and if dynamic registration content is required
        return BackendManager.getActiveBackend().hasFeatureMajorCustomer() && MobileShopSession.isCurrentAuthTypeRegistered(getContext()) && MobileShopSession.isAuthenticated(getContext()) && MobileShopSession.isDynamicContentRequired(getContext());
    }

    @Override
    protected BaseManifest createResponseObject(BaseHttpResponse httpResponse) {
        // A new Gson instance is built on every call with its own date pattern instead of using
        // GsonUtils. StaticManifestRequest configures its Gson the same way, so static and dynamic
        // manifests parse alike.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .create();
        return gson.fromJson(httpResponse.getBody(), BaseManifest.class);
    }
}
