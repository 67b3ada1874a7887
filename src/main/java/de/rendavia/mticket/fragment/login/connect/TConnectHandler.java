/*
 * Runs the TConnect authorization exchange: a server id and request code are wrapped in a request
 * body, sent through a RequestHandler, and the response is handled in callbacks. A non-null
 * response stores the access token and the user's email, first and last name in MobileShopSession
 * before the token is passed to the result listener. Cleanup is forwarded to the result listener's
 * onCleanUp, and errors go to the supplied error callback.
 */
package de.rendavia.mticket.fragment.login.connect;

import android.content.Context;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.tconnect.TConnectAuthRequestBody;
import de.rendavia.mticket.model.tconnect.TConnectAuthResponse;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.RequestResultErrorCallback;
import de.rendavia.mticket.request.tconnect.TConnectAuthRequest;
import de.rendavia.mticket.session.MobileShopSession;

public final class TConnectHandler {

    private static final String TAG = "TConnectHandler";

    public final void executeTConnectAuthorizeRequest(final String serverId,
                                                      final String requestCode,
                                                      final Context context,
                                                      final RequestResultErrorCallback errorListener,
                                                      final TConnectAuthorizeResult resultListener) {

        final TConnectAuthRequestBody tConnectAuthRequestBody = new TConnectAuthRequestBody(serverId, requestCode);
        final TConnectAuthRequest tConnectAuthRequest = new TConnectAuthRequest(context, tConnectAuthRequestBody);
        // The anonymous RequestHandler subclass carries the callbacks; errorListener is handed to
        // its constructor, and execute starts the request.
        new RequestHandler<TConnectAuthResponse>(errorListener) {

            @Override
            protected void doCleanup() {
                resultListener.onCleanUp();
            }

            @Override
            protected void handleResponse(final TConnectAuthResponse response) {
                // A missing response is logged and raised as an exception instead of reaching the
                // session store or the result listener.
                if (response == null) {
                    LogCat.e(TAG, "TConnectAuthResponse == null");
                    throw new IllegalArgumentException("kotlin.Unit");
                }

                // The session is written before onSuccess runs, so the listener can already read
                // the stored token and user data.
                MobileShopSession.setTConnectAccessToken(context,
                                                         response.getAccessToken(),
                                                         response.getEmail(),
                                                         response.getFirstName(),
                                                         response.getLastName());
                resultListener.onSuccess(response.getAccessToken());
            }

        }.execute(tConnectAuthRequest);
    }

}
