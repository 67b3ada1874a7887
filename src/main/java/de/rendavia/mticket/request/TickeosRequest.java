/*
 * Sets the authentication and device headers from the stored session and turns every non-200 reply
 * into an exception. addAuthenticationHeader picks the header by the session's auth type and
 * records whether user credentials were sent. handleResponseStatus reads that flag later, so the
 * 401 logout only applies to requests that carried them. A username/password session is migrated
 * on use by a nested synchronous login that replaces the stored password with authorizations. Both
 * signature hooks are empty.
 */
package de.rendavia.mticket.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.exception.HttpResponseStatusException;
import de.rendavia.mticket.exception.InvalidSignatureException;
import de.rendavia.mticket.helper.DeviceId;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.model.login.LoginRequestBody;
import de.rendavia.mticket.model.login.LoginResponse;
import de.rendavia.mticket.request.login.LoginRequest;
import de.rendavia.mticket.secureticketing.SecureTicketingAccessor;
import de.rendavia.mticket.session.LogoutTask;
import de.rendavia.mticket.session.MobileShopSession;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Base of the requests to the shop backend. Authenticates with the credentials of the session:
 * "Authorization: &lt;type&gt; &lt;value&gt;" per authorization from the login, "Bearer &lt;token&gt;"
 * for tConnect, Basic for stored username and password, or the anonymous header. Any status other
 * than 200 is raised; a 401 on a request of a registered user logs the user out unless auto logout
 * is turned off. Subclasses set the request method.
 */
public abstract class TickeosRequest<T> extends BaseHttpRequest<T> {

    protected static final String TAG = "TickeosRequest";

    /**
     * Each constant carries the exact method string passed to HttpURLConnection.setRequestMethod.
     */
    public enum RequestMethod {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE");

        public final String key;

        RequestMethod(String key) {
            this.key = key;
        }
    }

    /**
     * Read only in handleResponseStatus; a caller turns it off per request instance before
     * executing.
     */
    private boolean mAutoLogout = true;
    /**
     * Set at the end of addAuthenticationHeader for every auth type except ANONYMOUS; it stays
     * false when header creation throws, so such requests never trigger the logout.
     */
    private boolean mUserAuthenticated = false;

    public TickeosRequest(Context context, URL url) {
        super(context, url);
    }

    /**
     * Sets whether a 401 reply logs the registered user out (default true).
     */
    public void setAutoLogout(boolean autoLogout) {
        mAutoLogout = autoLogout;
    }

    @Override
    protected void addAuthenticationHeader() throws AuthRequiredException {
        final Context context = getContext();
        // Each branch adds headers and falls through to mark the user authenticated, returns early
        // for anonymous, or throws AuthRequiredException before any Authorization header is set.
        switch (MobileShopSession.getAuthType(context)) {
            case AUTHORIZATION: {
                final List<Authorization> authorizations = MobileShopSession.getAuthorization(context);
                // Only null is rejected; an empty list passes, adds no header and still counts as
                // authenticated.
                if (authorizations == null) {
                    throw new AuthRequiredException("No authorization available");
                }
                addAuthorizationHeaders(authorizations);
                break;
            }
            case USER_PASSWORD: {
                final String username = MobileShopSession.getUsernameOrNull(context);
                final String password = MobileShopSession.getPasswordOrNull(context);
                if (username == null || password == null) {
                    throw new AuthRequiredException("No username or password available");
                }
                // Runs a blocking login inside this request's header setup. On success the new
                // authorizations are read back from the session; on failure the stored credentials
                // go out as Basic auth instead.
                if (migrateFromUsernamePasswortToAuthorizationToken(username, password)) {
                    addAuthorizationHeaders(MobileShopSession.getAuthorization(context));
                } else {
                    // The inherited helper receives the raw pair joined by a colon, e.g.
                    // "anna:secret".
                    addBasicAuthenticationHeader(username + ":" + password);
                }
                break;
            }
            case TCONNECT: {
                final String accessToken = MobileShopSession.getTConnectAccessToken(context);
                if (accessToken == null) {
                    throw new AuthRequiredException("No tConnect access token available");
                }
                // setRequestProperty replaces any earlier Authorization value, unlike the add used
                // for the authorization list.
                mConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                break;
            }
            // Returns before mUserAuthenticated is set, so a 401 on an anonymous request is only
            // thrown and never logs anyone out.
            case ANONYMOUS:
                addAnonymousHeader();
                return;
            default:
                throw new AuthRequiredException("User is not logged in");
        }
        mUserAuthenticated = true;
    }

    /**
     * addRequestProperty lets several authorizations produce several Authorization headers; e.g.
     * two entries of type Bearer with values a and b send "Bearer a" and "Bearer b". Entries
     * without a header object are skipped.
     */
    private void addAuthorizationHeaders(List<Authorization> authorizations) {
        for (Authorization authorization : authorizations) {
            if (authorization.getHeader() != null) {
                mConnection.addRequestProperty("Authorization",
                        authorization.getHeader().getType() + " " + authorization.getHeader().getValue());
            }
        }
    }

    /**
     * Logs in with the stored username and password and keeps the authorization of the reply
     * instead of the password.
     *
     * @return true if the session now holds an authorization
     */
    protected boolean migrateFromUsernamePasswortToAuthorizationToken(String username, String password) {
        try {
            // execute() returns the parsed response directly, so this call blocks the current
            // thread until the login request has finished.
            final LoginResponse response = LoginRequest.create(getContext(), new LoginRequestBody(username, password)).execute();
            // A reply without authorizations counts as failure and leaves the stored password in
            // place.
            if (response != null && response.getAuthorizations() != null) {
                MobileShopSession.login(getContext(), username, response.getAuthorizations(), true);
                MobileShopSession.deletePassword(getContext());
                return true;
            }
        } catch (AuthRequiredException | HttpResponseStatusException | InvalidSignatureException | IOException e) {
            // Every failure is logged and swallowed, and the method returns false so the caller
            // falls back to Basic auth.
            LogCat.stackTrace(TAG, "migrateFromUsernamePasswortToAuthorizationToken failed", e);
        }
        return false;
    }

    /**
     * Marks the request as made by an anonymous customer.
     */
    protected void addAnonymousHeader() {
        mConnection.setRequestProperty("X-TICKeos-Anonymous", "1");
    }

    /**
     * Sends the device identifier: the secure ticketing client id where that feature is on (none
     * until it is initialised), otherwise the hashed device id.
     */
    protected void addDeviceIdentifierHeader() {
        final String deviceIdentifier;
        // With secure ticketing on, no hashed device id is used as a fallback; the header is left
        // out until the accessor has finished its init.
        if (BackendManager.getActiveBackend().hasFeatureSecureTicketing()) {
            final SecureTicketingAccessor accessor = SecureTicketingAccessor.getInstance(getContext());
            deviceIdentifier = accessor.isInitDone() ? accessor.getTechnicalClientId() : null;
        } else {
            deviceIdentifier = DeviceId.getHashedDeviceId(getContext());
        }
        // A null identifier from either source means no Device-Identifier header is sent.
        if (deviceIdentifier != null) {
            mConnection.setRequestProperty("Device-Identifier", deviceIdentifier);
        }
    }

    /**
     * Both signature hooks are empty, so these requests go out unsigned and replies are never
     * rejected for their signature.
     */
    @Override
    protected void addRequestSignature() {
    }

    @Override
    protected void checkResponseSignature(BaseHttpResponse response) throws InvalidSignatureException {
    }

    @Override
    protected void handleResponseStatus(BaseHttpResponse response) throws HttpResponseStatusException {
        final int statusCode = response.getHttpResponseStatus().getStatusCode();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            return;
        }
        // All three must hold: a 401, auto logout still enabled, and user credentials sent by this
        // very request.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && mAutoLogout && mUserAuthenticated) {
            LogCat.w(TAG, "handleResponseStatus() 401, logging out");
            final Context context = getContext();
            // The logout task is created through the main looper and run on the shared thread
            // pool. Posting does not wait for it, and the exception below is thrown either way.
            new Handler(Looper.getMainLooper()).post(
                    () -> new LogoutTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        }
        // Every status other than 200 ends here, including other success codes such as 201 or 204.
        throw new HttpResponseStatusException(response);
    }
}
