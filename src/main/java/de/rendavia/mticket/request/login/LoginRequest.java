/*
 * Sends login data serialized from LoginRequestBody by Gson to the active backend's login URL,
 * adds a device identifier header, and maps the reply onto LoginResponse. Authentication is not
 * required for this call.
 */
package de.rendavia.mticket.request.login;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.model.login.LoginRequestBody;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

import java.net.URL;

public class LoginRequest extends TickeosPostRequest<LoginResponse> {

    public LoginRequest(Context context, URL loginUrl, LoginRequestBody body) {
        super(context, loginUrl, GsonUtils.getGson().toJson(body));
        // The header can only be added after the super call has set up the base request.
        addDeviceIdentifierHeader();
    }

    public static LoginRequest create(Context context, LoginRequestBody body) {
        // Looks up the URL on whichever backend is active at call time; the public constructor
        // accepts any URL instead.
        URL loginUrl = BackendManager.getActiveBackend().getLoginUrl();
        return new LoginRequest(context, loginUrl, body);
    }

    @Override
    protected LoginResponse createResponseObject(BaseHttpResponse response) {
        // A reply that is not valid JSON makes fromJson throw, and nothing here catches it.
        return GsonUtils.getGson().fromJson(response.getBody(), LoginResponse.class);
    }

    @Override
    protected boolean isAuthenticationRequired()
    {
        return false;
    }

}
