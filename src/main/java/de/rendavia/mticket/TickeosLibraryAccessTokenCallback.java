package de.rendavia.mticket;

/**
 * Result of {@link TickeosLibrary#requestAccessToken}.
 */
public interface TickeosLibraryAccessTokenCallback {

    /**
     * @param accessToken the access token issued for the requested client scope
     */
    void onAccessTokenAvailable(String accessToken);

    /**
     * @param errorCode -2 if no user is logged in, -1 if the answer held no token, 401 if the login
     *                  was rejected, else the HTTP status code
     */
    void onAccessTokenRequestFailed(int errorCode);
}
