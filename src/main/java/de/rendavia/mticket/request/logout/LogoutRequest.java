/*
 * Posts to the active backend's logout URL without a body argument and requires authentication. It
 * produces no response object and answers false to the base class's username/password-to-token
 * migration hook.
 */
package de.rendavia.mticket.request.logout;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;

public class LogoutRequest extends TickeosPostRequest<Void> {

    public LogoutRequest(Context context) {
        // Uses the two-argument base constructor, so no body string is passed.
        super(context, BackendManager.getActiveBackend().getLogoutUrl());
    }

    @Override
    protected Void createResponseObject(BaseHttpResponse response) {
        return null;
    }

    @Override
    protected boolean isAuthenticationRequired()
    {
        return true;
    }

    @Override
    protected boolean migrateFromUsernamePasswortToAuthorizationToken(String username, String password)
    {
        // Returns false for every username and password and never reads either one.
        return false;
    }
}
