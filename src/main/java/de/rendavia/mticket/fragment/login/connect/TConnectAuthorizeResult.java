/*
 * Receives the access token on successful TConnect authorization, plus cleanup.
 */
package de.rendavia.mticket.fragment.login.connect;

public interface TConnectAuthorizeResult {
    void onSuccess(String accessToken);
    void onCleanUp();
}
